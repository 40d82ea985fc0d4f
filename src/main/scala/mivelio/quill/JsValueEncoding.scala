/*
 * Lets Quill read and write Play JsValue fields by converting them to and from JSON text.
 */
package mivelio.quill

import io.getquill.{PostgresJdbcContext, SnakeCase}
import java.sql.Types

import play.api.libs.json.{JsValue, Json}

trait JsValueEncoding { self: PostgresJdbcContext[SnakeCase] =>

  implicit val jsValueDecoder: Decoder[JsValue] = decoder(
    Types.OTHER,
    row => (index: Int) => {
      Json.parse(row.getObject(index).toString)
    }
  )

  /**
   * Binding with Types.OTHER leaves the server to type the string.
   */
  implicit val jsValueEncoder: Encoder[JsValue] = encoder(
    Types.OTHER,
    row => (idx, value) => row.setObject(idx, Json.stringify(value), Types.OTHER)
  )

}
