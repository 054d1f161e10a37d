package scalate.precompiled.python.src.http.server.python.src.http.server

object _scalate_app_services_ssp {
  /**
   * Empty body: the context gets no writes and no attributes are read.
   */
  def render(context:_root_.org.fusesource.scalate.RenderContext) {
  }
}

class _scalate_app_services_ssp extends _root_.org.fusesource.scalate.Template {
    def render(context:_root_.org.fusesource.scalate.RenderContext) = _scalate_app_services_ssp.render(context)
  }
