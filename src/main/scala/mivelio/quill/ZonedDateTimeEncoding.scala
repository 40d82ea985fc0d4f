/*
 * Maps ZonedDateTime to and from timestamp-with-time-zone columns, normalising to UTC both ways.
 */
package mivelio.quill

import java.sql.Types
import java.time.{ LocalDateTime, ZoneOffset, ZonedDateTime }

import io.getquill.{ PostgresJdbcContext, SnakeCase }

trait ZonedDateTimeEncoding {
  self: PostgresJdbcContext[SnakeCase] =>

  // TIMESTAMPS
  implicit val zonedDateTimeDecoder: Decoder[ZonedDateTime] =
    decoder(Types.TIMESTAMP_WITH_TIMEZONE, row => index => {
      val v = row.getTimestamp(index)
      // NULL decodes to a fixed placeholder time in year 0 (UTC) instead of failing.
      if (v == null) ZonedDateTime.of(LocalDateTime.of(0, 1, 1, 1, 1, 1), ZoneOffset.UTC)
      else v.toInstant.atZone(ZoneOffset.UTC)
    })

  // this is for `java.sql.Timestamp`
  implicit val zonedDateTimeEncoder: Encoder[ZonedDateTime] =
    // Stores the same instant, e.g. 10:00+02:00 is written as 08:00Z.
    encoder(Types.TIMESTAMP_WITH_TIMEZONE, row => (idx, value) =>
      row.setTimestamp(idx, java.sql.Timestamp.from(value.withZoneSameInstant(ZoneOffset.UTC).toInstant)))

}
