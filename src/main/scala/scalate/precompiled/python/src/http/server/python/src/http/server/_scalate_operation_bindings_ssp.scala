/*
 * Wraps ScalateOperationBindingsSsp.render for Scalate: the Template class calls the object, which
 * passes the context straight through.
 */
package scalate.precompiled.python.src.http.server.python.src.http.server

object _scalate_operation_bindings_ssp {
  def render(context:_root_.org.fusesource.scalate.RenderContext): Unit = {
    ScalateOperationBindingsSsp.render(context)
  }
}

class _scalate_operation_bindings_ssp extends _root_.org.fusesource.scalate.Template {
    def render(context:_root_.org.fusesource.scalate.RenderContext) = _scalate_operation_bindings_ssp.render(context)
  }
