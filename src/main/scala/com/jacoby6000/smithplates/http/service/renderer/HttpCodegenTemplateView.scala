package com.jacoby6000.smithplates.http.service.renderer

import com.jacoby6000.smithplates.http.model.{HttpRouteGroup, HttpService}

/** What every template reads as `ctx`; `routeGroup` is set only while a per-route-group template renders. */
final case class HttpCodegenTemplateView(
    packageName: String,
    modelsPackageName: String,
    typePackageNames: Map[String, String],
    service: HttpService,
    routeGroup: Option[HttpRouteGroup]
)
