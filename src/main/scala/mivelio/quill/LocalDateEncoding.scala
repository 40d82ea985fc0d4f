/*
 * Supplies implicit Quill codecs that read and write ZonedDateTime as JDBC timestamps normalized
 * to UTC.
 */
package mivelio.quill

import java.sql.{PreparedStatement, ResultSet, Timestamp, Types}
import java.time._

import io.getquill.{JdbcContext, PostgresDialect, SnakeCase}

trait LocalDateEncoding {
  // Only mixes into a Postgres snake-case JdbcContext, whose decoder and encoder builders the
  // codecs below use.
  self: JdbcContext[PostgresDialect, SnakeCase] =>
  // NULL timestamps decode to a fixed placeholder date instead of null
  implicit val zonedDateTimeDecoder: Decoder[ZonedDateTime] =
    decoder((row: ResultSet) => (index: Int) => {
      val v = row.getTimestamp(index)
      if (v eq null) {
        ZonedDateTime.of(LocalDateTime.of(0, 1, 1, 1, 1, 1), ZoneOffset.UTC)
      } else {
        // No offset is read back from the row, so decoded values always carry UTC.
        v.toInstant.atZone(ZoneOffset.UTC)
      }
    })

  implicit val zonedDateTimeEncoder: Encoder[ZonedDateTime] =
    encoder((row: PreparedStatement) => (index: Int, value: ZonedDateTime) => {
      // The instant is kept: 12:00+02:00 is sent as 10:00 UTC.
      row.setTimestamp(index, Timestamp.from(value.withZoneSameInstant(ZoneOffset.UTC).toInstant))
    }, Types.TIMESTAMP_WITH_TIMEZONE)

}
