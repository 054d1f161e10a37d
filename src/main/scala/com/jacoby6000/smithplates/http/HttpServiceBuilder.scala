/*
 * Builds the HttpService value that the renderer reads from Smithy model files. The public build
 * assembles the model with the bundled problem trait, picks the service by its full shape id, and
 * passes both to the private build. That build walks every shape the service reaches and asks
 * Smithy's knowledge indexes for the HTTP bindings. Operations without an http trait are dropped;
 * the rest are grouped by their first tag and filled in by buildOperation and variant. Structures,
 * unions and enums come from the same walk, so only shapes the service reaches are generated.
 */
package com.jacoby6000.smithplates.http

import com.jacoby6000.smithplates.http.model.*
import java.nio.file.Path
import scala.jdk.CollectionConverters.*
import scala.jdk.OptionConverters.*
import software.amazon.smithy.model.Model
import software.amazon.smithy.model.knowledge.{HttpBinding, HttpBindingIndex, OperationIndex, TopDownIndex}
import software.amazon.smithy.model.loader.Prelude
import software.amazon.smithy.model.neighbor.Walker
import software.amazon.smithy.model.shapes.*
import software.amazon.smithy.model.traits.*

object HttpServiceBuilder {

  private val problemTraitId = ShapeId.from("smithplates.http#problem")

  /** Loads the model files (with the `problem` trait) and builds the HTTP view of the service `serviceId`. */
  def build(modelFiles: List[Path], serviceId: String): HttpService = {
    // The problem trait definition is imported before the caller's files so that models applying
    // smithplates.http#problem resolve; unwrap throws when the assembled model fails validation,
    // and HttpCodegenMain reports that as a failed run.
    val assembler = Model.assembler().addImport(getClass.getResource("/smithplates/http/problem.smithy"))
    modelFiles.foreach(assembler.addImport)
    val model = assembler.assemble().unwrap()
    // The id is compared in its full namespace#Name form, such as example.petstore#PetStore.
    val service = model.getServiceShapes.asScala
      .find(_.getId.toString == serviceId)
      .getOrElse(throw IllegalArgumentException(s"Unknown service shape id: $serviceId"))
    build(model, service)
  }

  private def build(model: Model, service: ServiceShape): HttpService = {
    // Prelude shapes such as smithy.api#Unit are dropped, and sorting by simple name makes the
    // structure, union and enum lists alphabetical.
    val reached = Walker(model).walkShapes(service).asScala.toList.filterNot(Prelude.isPreludeShape).sortBy(_.getId.getName)
    // Operations are sorted by shape id before grouping, and groupBy keeps that order inside each
    // group; the groups are then sorted by tag, giving default, pet_photos, pets.
    val operations = TopDownIndex.of(model).getContainedOperations(service).asScala.toList
      .filter(_.hasTrait(classOf[HttpTrait]))
      .sortBy(_.getId)
      .map(operation => groupTag(operation) -> buildOperation(model, service, operation))
    HttpService(
      shapeId = service.getId,
      title = service.getTrait(classOf[TitleTrait]).toScala.map(_.getValue),
      documentation = documentation(service),
      version = service.getVersion,
      routeGroups = operations.groupBy(_._1).toList.sortBy(_._1).map((tag, ops) => HttpRouteGroup(tag, ops.map(_._2))),
      serviceErrors = service.getErrors.asScala.toList.map(id => serviceError(model, model.expectShape(id))),
      structures = reached.collect { case s: StructureShape =>
        HttpStructure(s.getId.getName, s.members.asScala.toList.map(m =>
          HttpStructureMember(m.getMemberName, HttpSmithyTypeResolver.typeName(model, m), m.hasTrait(classOf[RequiredTrait]), timestampFormat(model, m))))
      },
      unions = reached.collect { case u: UnionShape =>
        HttpUnion(u.getId.getName, u.members.asScala.toList.map(m =>
          HttpUnionMember(m.getMemberName, HttpSmithyTypeResolver.typeName(model, m), timestampFormat(model, m))))
      },
      stringEnums = reached.collect { case e: EnumShape =>
        HttpStringEnum(e.getId.getName, e.getEnumValues.asScala.toList.map(HttpStringEnumMember(_, _)))
      },
      intEnums = reached.collect { case e: IntEnumShape =>
        HttpIntEnum(e.getId.getName, e.getEnumValues.asScala.toList.map((name, value) => HttpIntEnumMember(name, value)))
      }
    )
  }

  /** The first tag as a lower-case Python identifier, or `default`. */
  private def groupTag(operation: OperationShape): String =
    // For example, a first tag of Pet Photos becomes pet_photos, and any later tags are ignored.
    operation.getTags.asScala.headOption.fold("default")(_.toLowerCase.replaceAll("[^a-z0-9_]", "_"))

  private def buildOperation(model: Model, service: ServiceShape, operation: OperationShape): HttpOperation = {
    val bindings = HttpBindingIndex.of(model)
    val operationIndex = OperationIndex.of(model)
    val http = operation.expectTrait(classOf[HttpTrait])
    val input = operationIndex.expectInputShape(operation)
    val requestBindings = bindings.getRequestBindings(operation)
    // Document and payload members both become Payload entries keyed by member name, while query
    // and header entries keep the wire name, such as v for a member named verbose.
    val inputMembers = input.members.asScala.toList.map { member =>
      val binding = requestBindings.get(member.getMemberName)
      HttpOperationInputMember(
        member.getMemberName,
        HttpSmithyTypeResolver.typeName(model, member),
        member.hasTrait(classOf[RequiredTrait]),
        (binding.getLocation: @unchecked) match {
          case HttpBinding.Location.LABEL => HttpInputMemberBinding.PathLabel(member.getMemberName)
          case HttpBinding.Location.QUERY => HttpInputMemberBinding.Query(binding.getLocationName)
          case HttpBinding.Location.HEADER => HttpInputMemberBinding.Header(binding.getLocationName)
          case HttpBinding.Location.DOCUMENT | HttpBinding.Location.PAYLOAD => HttpInputMemberBinding.Payload(member.getMemberName)
        },
        timestampFormat(model, member)
      )
    }
    val bodyMembers = inputMembers.filter(_.binding.isInstanceOf[HttpInputMemberBinding.Payload])
    // No payload member means no body, and all members in the payload means the whole input
    // structure is the body; a mix, such as a path label plus two document members, sends only
    // those members.
    val bodyBinding =
      if (bodyMembers.isEmpty) HttpOperationBodyBinding.None
      else if (bodyMembers.size == inputMembers.size) HttpOperationBodyBinding.Document(input.getId)
      else HttpOperationBodyBinding.Members(bodyMembers)
    val output = operationIndex.expectOutputShape(operation)
    // A Unit output gets the variant name __empty__.
    val success = variant(model, operation, if (output.getId == UnitTypeTrait.UNIT) "__empty__" else output.getId.getName)
    // Operation errors come before service errors, and distinct drops an error listed in both;
    // with the success variant first, this order becomes allVariants.
    val errors = (operationIndex.getErrors(operation).asScala ++ operationIndex.getErrors(service).asScala).toList.distinct
      .map(error => variant(model, error, error.getId.getName))
    HttpOperation(
      operation.getId.getName,
      http.getMethod,
      http.getUri.toString,
      documentation(operation),
      inputMembers,
      bodyBinding,
      HttpResponseBinding(Some(success), success :: errors)
    )
  }

  /** The response variant of an operation's output or of an error structure. */
  private def variant(model: Model, shape: Shape, typeName: String): HttpResponseVariant = {
    val bindings = HttpBindingIndex.of(model)
    val responseBindings = bindings.getResponseBindings(shape).values.asScala.toList
    val body = responseBindings.filter(isBody)
    // A media type is set only when some member is bound to the body: a payload member whose
    // target has a mediaType trait uses that value, such as image/png, and otherwise it is
    // application/json.
    val mediaType = Option.when(body.nonEmpty) {
      body
        .find(_.getLocation == HttpBinding.Location.PAYLOAD)
        .flatMap(payload => model.expectShape(payload.getMember.getTarget).getTrait(classOf[MediaTypeTrait]).toScala)
        .fold("application/json")(_.getValue)
    }
    // Each pair is member name then header name, such as etag and ETag.
    val headers = bindings.getResponseBindings(shape, HttpBinding.Location.HEADER).asScala.toList.map(b => b.getMemberName -> b.getLocationName)
    HttpResponseVariant(typeName, bindings.getResponseCode(shape), mediaType, headers, Nil)
  }

  private def serviceError(model: Model, error: Shape): HttpServiceError = {
    // The trait value must be an object with string type and title members, or expectStringMember
    // throws; detail is optional and becomes the default detail.
    val problem = error.findTrait(problemTraitId).toScala.map { problemTrait =>
      val node = problemTrait.toNode.expectObjectNode
      HttpProblemBinding(
        node.expectStringMember("type").getValue,
        node.expectStringMember("title").getValue,
        node.getStringMember("detail").toScala.map(_.getValue)
      )
    }
    HttpServiceError(error.getId.getName, HttpBindingIndex.of(model).getResponseCode(error), problem)
  }

  private def isBody(binding: HttpBinding): Boolean =
    binding.getLocation == HttpBinding.Location.DOCUMENT || binding.getLocation == HttpBinding.Location.PAYLOAD

  private def documentation(shape: Shape): Option[String] =
    shape.getTrait(classOf[DocumentationTrait]).toScala.map(_.getValue)

  private def timestampFormat(model: Model, member: MemberShape): Option[HttpTimestampFormat] =
    member.getMemberTrait(model, classOf[TimestampFormatTrait]).toScala.map(_.getValue match {
      case TimestampFormatTrait.EPOCH_SECONDS => HttpTimestampFormat.EpochSeconds
      case TimestampFormatTrait.HTTP_DATE => HttpTimestampFormat.HttpDate
      case TimestampFormatTrait.DATE_TIME => HttpTimestampFormat.DateTime
    })
}
