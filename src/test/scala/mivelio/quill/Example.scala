/*
 * Starts a Play application, takes the QuillContext from its injector and makes sure the
 * example_row table exists. It then empties the table and inserts one fully filled row and one
 * partial row. Finally it reads both rows back inside a transaction and prints them. The
 * application is stopped even if a step throws.
 */
package mivelio.quill

import java.time.{ LocalTime, ZoneOffset, ZonedDateTime }

import play.api.Play
import play.api.inject.guice.GuiceApplicationBuilder
import play.api.libs.json.{ JsValue, Json }

case class ExampleRow(id: Int, payload: JsValue, createdAt: ZonedDateTime, opensAt: LocalTime, tags: List[String])

/** Starts a Play application, takes QuillContext from its injector, writes two rows and reads them back. */
object Example extends App {
  val app = new GuiceApplicationBuilder().build()
  try {
    val ctx = app.injector.instanceOf[QuillContext]
    import ctx._
    executeAction("CREATE TABLE IF NOT EXISTS example_row " +
      "(id int PRIMARY KEY, payload jsonb, created_at timestamptz, opens_at time, tags text[])")
    // Clearing the table first lets reruns insert ids 1 and 2 again without a primary key
    // conflict.
    run(query[ExampleRow].delete)
    val first = ExampleRow(1, Json.obj("name" -> "first", "size" -> 3),
      ZonedDateTime.of(2026, 12, 15, 10, 30, 0, 0, ZoneOffset.ofHours(2)), LocalTime.of(9, 15), List("b", "a"))
    run(query[ExampleRow].insert(lift(first)))
    // Only id and payload are set here, so the other columns of row 2 are stored as SQL null.
    run(query[ExampleRow].insert(_.id -> lift(2), _.payload -> lift(Json.arr(1, 2): JsValue)))
    val rows = transaction(run(query[ExampleRow].forUpdate))
    // The query has no ORDER BY, so the rows are sorted by id in memory to get a stable print
    // order.
    rows.sortBy(_.id).foreach(println)
  } finally Play.stop(app)
}
