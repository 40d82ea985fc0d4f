/*
 * Quill Postgres context with snake_case naming that mixes in the custom column encodings, plus a
 * helper for running Quill code on a caller's JDBC connection.
 */
package mivelio.quill

import java.io.Closeable
import java.sql.Connection
import javax.inject.Inject
import javax.sql.DataSource

import io.getquill.{ PostgresJdbcContext, SnakeCase }

class QuillContext @Inject() (val dataSource: DataSource with Closeable)
  extends PostgresJdbcContext[SnakeCase](dataSource)
  with JsValueEncoding
  with ZonedDateTimeEncoding
  with LocalTimeEncoding
  with ListStringEncoding
  with ForUpdateInfix {

  /**
   * The binding holds only while f runs; withValue restores the previous value afterwards.
   */
  def transactionAdapter[T](f: => T)(implicit connection: Connection): T = {
    // Runs f with the given connection bound as the current one
    currentConnection.withValue(Some(connection))(f)
  }
}
