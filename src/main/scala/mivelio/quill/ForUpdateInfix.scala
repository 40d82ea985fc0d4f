/*
 * Lets any quoted query append a raw FOR UPDATE clause to its generated SQL.
 */
package mivelio.quill

import io.getquill.{ PostgresJdbcContext, SnakeCase }

trait ForUpdateInfix {
  self: PostgresJdbcContext[SnakeCase] =>

  implicit class ForUpdate[T](private[this] val q: Query[T]) {
    def forUpdate = quote {
      infix"${q} FOR UPDATE".as[Query[T]]
    }
  }

}
