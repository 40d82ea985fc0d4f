/*
 * JUnit tests for QuillContext against one Play application, which is built once per class and
 * stopped after the last test. Each test instance takes the context from that application's
 * injector. Every test writes rows under a fresh random UUID, so tests don't collide with each
 * other or with earlier runs even though the table is never cleared. Some tests check that values
 * round-trip through the column encodings and that camelCase fields map to snake_case columns.
 * Others check how nulls are read, how FOR UPDATE locks rows, and that transactionAdapter joins a
 * Play transaction.
 */
package mivelio.quill

import java.sql.SQLException
import java.time.{ LocalDateTime, LocalTime, ZoneOffset, ZonedDateTime }
import java.util.UUID

import org.junit.Assert._
import org.junit.{ AfterClass, BeforeClass, Test }
import play.api.db.Database
import play.api.inject.guice.GuiceApplicationBuilder
import play.api.libs.json.{ JsValue, Json }
import play.api.{ Application, Play }

case class TypedRow(id: UUID, createdAt: ZonedDateTime, opensAt: LocalTime, tags: List[String], payload: Option[JsValue])

object QuillContextTest {
  /**
   * start sets this before any test instance is built. The constructor reads it at ctx, so it must
   * be set by then.
   */
  var app: Application = _

  @BeforeClass def start(): Unit = {
    app = new GuiceApplicationBuilder().build()
    app.injector.instanceOf[QuillContext].executeAction("CREATE TABLE IF NOT EXISTS typed_row " +
      "(id uuid PRIMARY KEY, created_at timestamptz, opens_at time, tags text[], payload jsonb)")
  }

  @AfterClass def stop(): Unit = Play.stop(app)
}

class QuillContextTest {
  import QuillContextTest.app
  val ctx = app.injector.instanceOf[QuillContext]
  import ctx._

  private def insertId(id: UUID) = quote(query[TypedRow].insert(_.id -> lift(id)))
  private def byId(id: UUID) = quote(query[TypedRow].filter(_.id == lift(id)))

  // Whether a second connection can lock the row right now.
  private def lockable(id: UUID): Boolean = app.injector.instanceOf[Database].withConnection { c =>
    // NOWAIT makes the database raise an error at once instead of blocking when another
    // transaction holds the row lock. That error is turned into false. A missing row returns no
    // rows and still yields true.
    val statement = c.prepareStatement("SELECT id FROM typed_row WHERE id = ? FOR UPDATE NOWAIT")
    statement.setObject(1, id)
    try { statement.executeQuery(); true } catch { case _: SQLException => false }
  }

  @Test def injectorGivesOneSharedContext(): Unit = {
    // The injector returns the same instance that the test already holds, so the binding is shared
    // rather than created per lookup.
    assertSame(ctx, app.injector.instanceOf[QuillContext])
    assertEquals(1, executeQuerySingle("SELECT 1", extractor = _.getInt(1)))
  }

  @Test def camelCaseFieldUsesSnakeCaseColumn(): Unit = {
    val id = UUID.randomUUID
    run(query[TypedRow].insert(_.id -> lift(id), _.opensAt -> lift(LocalTime.of(7, 45))))
    // The column is read through plain JDBC by its snake_case name, so this test shows the mapping
    // from opensAt to opens_at.
    assertEquals("07:45:00", executeQuerySingle("SELECT opens_at FROM typed_row WHERE id = ?",
      ps => { ps.setObject(1, id); (Nil, ps) }, _.getString(1)))
  }

  @Test def jsonRoundTrips(): Unit = {
    val id = UUID.randomUUID
    val json: JsValue = Json.obj("a" -> Json.arr(1, "x"), "b" -> Json.obj("c" -> true))
    run(query[TypedRow].insert(_.id -> lift(id), _.payload -> lift(Option(json))))
    assertEquals(List(Some(json)), run(byId(id).map(_.payload)))
  }

  @Test def timestampReadsBackAsTheSameInstantInUtc(): Unit = {
    val id = UUID.randomUUID
    val written = ZonedDateTime.of(2026, 3, 1, 23, 30, 15, 0, ZoneOffset.ofHours(5))
    run(query[TypedRow].insert(_.id -> lift(id), _.createdAt -> lift(written)))
    // The row is written as 23:30:15 at +05:00, so the read is expected to give 18:30:15 on the
    // same day in UTC.
    assertEquals(List(written.withZoneSameInstant(ZoneOffset.UTC)), run(byId(id).map(_.createdAt)))
  }

  @Test def timeOfDayRoundTrips(): Unit = {
    val id = UUID.randomUUID
    run(query[TypedRow].insert(_.id -> lift(id), _.opensAt -> lift(LocalTime.of(18, 5, 30))))
    assertEquals(List(LocalTime.of(18, 5, 30)), run(byId(id).map(_.opensAt)))
  }

  @Test def stringListKeepsItsOrder(): Unit = {
    val id = UUID.randomUUID
    run(query[TypedRow].insert(_.id -> lift(id), _.tags -> lift(List("c", "a", "b"))))
    assertEquals(List(List("c", "a", "b")), run(byId(id).map(_.tags)))
  }

  @Test def uuidRoundTrips(): Unit = {
    val id = UUID.randomUUID
    run(insertId(id))
    assertEquals(List(id), run(byId(id).map(_.id)))
  }

  @Test def nullColumnsReadAsTheEncodingsDefaults(): Unit = {
    val id = UUID.randomUUID
    run(insertId(id))
    // These are the values expected when the SQL null columns are decoded. The row also holds
    // MIDNIGHT, Nil and None for the other null columns.
    val placeholder = ZonedDateTime.of(LocalDateTime.of(0, 1, 1, 1, 1, 1), ZoneOffset.UTC)
    assertEquals(List(TypedRow(id, placeholder, LocalTime.MIDNIGHT, Nil, None)), run(byId(id)))
  }

  @Test def forUpdateLocksTheRowsUntilTheTransactionEnds(): Unit = {
    val id = UUID.randomUUID
    run(insertId(id))
    transaction {
      // The lock taken here lasts until the transaction block ends. lockable uses another
      // connection from the Database, so it can't get the lock and returns false.
      assertEquals(1, run(query[TypedRow].filter(_.id == lift(id)).forUpdate).size)
      assertFalse(lockable(id))
    }
    assertTrue(lockable(id))
  }

  @Test def transactionAdapterJoinsTheOuterTransaction(): Unit = {
    val db = app.injector.instanceOf[Database]
    val (undone, kept) = (UUID.randomUUID, UUID.randomUUID)
    // withTransaction supplies the implicit Connection that transactionAdapter runs on. The thrown
    // error rolls back that transaction and is then swallowed.
    try db.withTransaction { implicit c => transactionAdapter(run(insertId(undone))); sys.error("roll back") }
    catch { case _: RuntimeException => }
    db.withTransaction { implicit c => transactionAdapter(run(insertId(kept))) }
    // The undone row is missing, which shows the insert joined the rolled-back outer transaction
    // instead of committing on its own.
    assertEquals(Nil, run(byId(undone)))
    assertEquals(List(kept), run(byId(kept).map(_.id)))
  }
}
