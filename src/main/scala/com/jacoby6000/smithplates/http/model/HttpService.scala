package com.jacoby6000.smithplates.http.model

import software.amazon.smithy.model.shapes.ShapeId

/** The HTTP view of one Smithy service, as the Python templates read it. */
final case class HttpService(
    shapeId: ShapeId,
    title: Option[String],
    documentation: Option[String],
    version: String,
    routeGroups: List[HttpRouteGroup],
    serviceErrors: List[HttpServiceError],
    structures: List[HttpStructure],
    unions: List[HttpUnion],
    stringEnums: List[HttpStringEnum],
    intEnums: List[HttpIntEnum]
)

/** The operations that share one tag; each group becomes one API module and one client. */
final case class HttpRouteGroup(tag: String, operations: List[HttpOperation])

final case class HttpOperation(
    name: String,
    method: String,
    uri: String,
    documentation: Option[String],
    inputMembers: List[HttpOperationInputMember],
    bodyBinding: HttpOperationBodyBinding,
    responseBinding: HttpResponseBinding
)

final case class HttpOperationInputMember(
    name: String,
    typeName: String,
    required: Boolean,
    binding: HttpInputMemberBinding,
    timestampFormat: Option[HttpTimestampFormat]
)

/** Where an input member travels in the request. */
enum HttpInputMemberBinding {
  case PathLabel(label: String)
  case Query(queryName: String)
  case Header(headerName: String)
  case Payload(memberName: String)
}

/** How the request body is formed: none, the whole input structure, or some of its members. */
enum HttpOperationBodyBinding {
  case None
  case Document(inputShape: ShapeId)
  case Members(members: List[HttpOperationInputMember])
}

final case class HttpResponseBinding(successVariant: Option[HttpResponseVariant], allVariants: List[HttpResponseVariant])

/** One response an operation can give; `variantTypeName` is `__empty__` when it has no body. */
final case class HttpResponseVariant(
    variantTypeName: String,
    statusCode: Int,
    mediaType: Option[String],
    headerBindings: List[(String, String)],
    staticHeaders: List[(String, String)]
)

final case class HttpServiceError(name: String, statusCode: Int, problemBinding: Option[HttpProblemBinding])

final case class HttpProblemBinding(problemType: String, title: String, defaultDetail: Option[String])

final case class HttpStructure(name: String, members: List[HttpStructureMember])

final case class HttpStructureMember(name: String, typeName: String, required: Boolean, timestampFormat: Option[HttpTimestampFormat])

final case class HttpUnion(name: String, members: List[HttpUnionMember])

final case class HttpUnionMember(name: String, typeName: String, timestampFormat: Option[HttpTimestampFormat])

final case class HttpStringEnum(name: String, members: List[HttpStringEnumMember])

final case class HttpStringEnumMember(name: String, value: String)

final case class HttpIntEnum(name: String, members: List[HttpIntEnumMember])

final case class HttpIntEnumMember(name: String, value: Int)

enum HttpTimestampFormat {
  case DateTime, EpochSeconds, HttpDate
}
