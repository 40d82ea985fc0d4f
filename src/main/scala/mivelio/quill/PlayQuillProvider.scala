/*
 * Builds one QuillContext over the Play Database's data source; the lazy val creates it on the
 * first get and reuses it afterwards.
 */
package mivelio.quill

import javax.inject.{ Inject, Provider, Singleton }

import play.api.db.Database

@Singleton
class PlayQuillProvider @Inject() (database: Database) extends Provider[QuillContext] {
  override lazy val get = new QuillContext(database.dataSource.asInstanceOf[javax.sql.DataSource with java.io.Closeable])
}
