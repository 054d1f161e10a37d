/*
 * Exposes AppFactorySsp.render as a Scalate Template; the class and the object both end in that
 * one call.
 */
package scalate.precompiled.python.src.http.server.python.src.http.server

object _scalate_app_factory_ssp {
  def render(context:_root_.org.fusesource.scalate.RenderContext): Unit = {
    AppFactorySsp.render(context)
  }
}

class _scalate_app_factory_ssp extends _root_.org.fusesource.scalate.Template {
    def render(context:_root_.org.fusesource.scalate.RenderContext) = _scalate_app_factory_ssp.render(context)
  }
