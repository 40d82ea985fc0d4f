/*
 * Maps string lists to Postgres arrays, reading through the JDBC array's result set and writing a
 * TEXT array.
 */
package mivelio.quill

import java.sql.Types

import io.getquill.{ PostgresJdbcContext, SnakeCase }

trait ListStringEncoding { self: PostgresJdbcContext[SnakeCase] =>

  // String List
  private val stringListBaseDecoder: BaseDecoder[List[String]] = (index, row) => {

    val arrayRow = row.getArray(index)

    // A SQL NULL array decodes as an empty list, so NULL and empty arrays read alike.
    if (arrayRow == null) {
      List.empty[String]
    } else {
      val resultSet = arrayRow.getResultSet
      try {
        // each row of an array's result set holds the element index in column 1 and the value in column 2
        def resultSetLister(data: List[String]): List[String] = {
          if (!resultSet.next()) {
            // Values were prepended, so an array of a then b builds b::a::Nil, and reversing
            // restores array order.
            data.reverse
          } else {
            resultSetLister(resultSet.getString(2) :: data)
          }
        }
        resultSetLister(List.empty)
      } finally {
        // Closed in finally so a failed read still releases the result set.
        resultSet.close()
      }
    }
  }

  implicit val listStringDecoder: Decoder[List[String]] = decoder(
    Types.ARRAY,
    stringListBaseDecoder
  )

  implicit val listStringEncoder: Encoder[List[String]] = encoder(
    Types.ARRAY,
    row => (idx, value) => {
      row.setArray(idx, row.getConnection.createArrayOf("TEXT", value.toArray[AnyRef]))
    }
  )

}
