/*
 * Lets a Quill Postgres snake-case JDBC context read and write java.util.UUID values as driver
 * objects tagged Types.OTHER.
 */
package mivelio.quill

import java.sql.Types

import io.getquill.{ JdbcContext, PostgresDialect, SnakeCase }

// Postgres uuid columns are read and written as Types.OTHER
trait UUIDEncoding {
  this: JdbcContext[PostgresDialect, SnakeCase] =>

  implicit val decodeUUID = decoder(Types.OTHER, row => index => {
    // Converts whatever object the driver returns to its string form, then parses that as a UUID.
    java.util.UUID.fromString(row.getObject(index).toString)
  })

  implicit val encodeUUID = encoder[java.util.UUID](Types.OTHER, row => (idx, uuid) =>
    row.setObject(idx, uuid, Types.OTHER))
}
