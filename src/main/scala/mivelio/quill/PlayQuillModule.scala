/*
 * Play DI module that makes QuillContext injectable, delegating its construction to
 * PlayQuillProvider.
 */
package mivelio.quill

import play.api.inject.{ Binding, Module }
import play.api.{ Configuration, Environment }

class PlayQuillModule extends Module {
  override def bindings(environment: Environment, configuration: Configuration): Seq[Binding[_]] = Seq(
    bind[QuillContext].toProvider[PlayQuillProvider]
  )
}
