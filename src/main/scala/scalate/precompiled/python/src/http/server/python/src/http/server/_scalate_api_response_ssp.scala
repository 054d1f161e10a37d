/*
 * Hands Scalate rendering to ApiResponseSsp.render with the same render context.
 */
package scalate.precompiled.python.src.http.server.python.src.http.server

object _scalate_api_response_ssp {
  def render(context:_root_.org.fusesource.scalate.RenderContext): Unit = {
    ApiResponseSsp.render(context)
  }
}

/**
 * Template instance form; its render just forwards to the object above.
 */
class _scalate_api_response_ssp extends _root_.org.fusesource.scalate.Template {
    def render(context:_root_.org.fusesource.scalate.RenderContext) = _scalate_api_response_ssp.render(context)
  }
