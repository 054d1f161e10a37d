package scalate.precompiled.python.src.http.server.python.src.http.server

object _scalate_api_response_ssp {
  /**
   * Procedure syntax returns Unit; any output has to go through the context.
   */
  def render(context:_root_.org.fusesource.scalate.RenderContext) {
  }
}

class _scalate_api_response_ssp extends _root_.org.fusesource.scalate.Template {
    def render(context:_root_.org.fusesource.scalate.RenderContext) = _scalate_api_response_ssp.render(context)
  }
