/*
 * Delegates Scalate rendering to AppServicesSsp.render, keeping the given render context.
 */
package scalate.precompiled.python.src.http.server.python.src.http.server

object _scalate_app_services_ssp {
  def render(context:_root_.org.fusesource.scalate.RenderContext): Unit = {
    AppServicesSsp.render(context)
  }
}

/**
 * Scalate Template wrapper whose render calls the companion object's render.
 */
class _scalate_app_services_ssp extends _root_.org.fusesource.scalate.Template {
    def render(context:_root_.org.fusesource.scalate.RenderContext) = _scalate_app_services_ssp.render(context)
  }
