/*
 * Forwards Scalate rendering, with the RenderContext unchanged, to ApiExceptionsSsp.render.
 */
package scalate.precompiled.python.src.http.server.python.src.http.server

object _scalate_api_exceptions_ssp {
  def render(context:_root_.org.fusesource.scalate.RenderContext): Unit = {
    ApiExceptionsSsp.render(context)
  }
}

/**
 * The Template entry point delegates to the object, so both paths run the same code.
 */
class _scalate_api_exceptions_ssp extends _root_.org.fusesource.scalate.Template {
    def render(context:_root_.org.fusesource.scalate.RenderContext) = _scalate_api_exceptions_ssp.render(context)
  }
