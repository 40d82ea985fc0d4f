/*
 * Maps java.time.LocalTime to and from SQL TIME columns for the Quill Postgres context, converting
 * through java.sql.Time.
 */
package mivelio.quill

import java.sql.Types
import java.time.LocalTime

import io.getquill.{ PostgresJdbcContext, SnakeCase }

trait LocalTimeEncoding {
  self: PostgresJdbcContext[SnakeCase] =>

  // TIME
  implicit val localTimeDecoder: Decoder[LocalTime] =
    decoder(Types.TIME, row => index => {
      val v = row.getTime(index)
      // A NULL column decodes to midnight rather than failing.
      if (v == null) LocalTime.MIDNIGHT
      else v.toLocalTime
    })
  implicit val localTimeEncoder: Encoder[LocalTime] =
    encoder(Types.TIME, row => (idx, value) => row.setTime(idx, java.sql.Time.valueOf(value)))

}
