/*
 * Renders the Python source of a typing Protocol for one route group, with one async method stub
 * per operation whose parameters and return type come from that operation's HTTP bindings and
 * response variants. The class passes each render call to the companion's function, which takes
 * the route group from the "ctx" view and writes the import block and then the class body straight
 * into the RenderContext. Every naming and type-mapping helper is a local definition of that
 * function, so each reads only its arguments and the same ctx, and none keeps state between calls.
 * Within each stub the parameters follow a fixed order: path, query and header members first, then
 * the document body, then the body members.
 */
package scalate.precompiled.python.src.http.server.fastapi

import com.jacoby6000.smithplates.http.HttpSmithyTypeResolver
import com.jacoby6000.smithplates.http.model.*
import com.jacoby6000.smithplates.http.service.renderer.HttpCodegenTemplateView
import com.jacoby6000.smithplates.http.HttpModelTypeNames.referencedModelTypeNames
import org.fusesource.scalate.{RenderContext, Template}
import scala.collection.immutable.Seq
class $_scalate_$route_group_protocol_ssp extends Template {
  override def render(context: RenderContext): Unit = _root_.scalate.precompiled.python.src.http.server.fastapi.$_scalate_$route_group_protocol_ssp.$_scalate_$render(context)
}
object $_scalate_$route_group_protocol_ssp {
  def $_scalate_$render(renderContext: RenderContext): Unit = {
  val context = renderContext.attribute[RenderContext]("context")
  /**
   * Every helper below that takes a view receives this one; it supplies the route group, the
   * service model and the per-type package names.
   */
  val ctx = renderContext.attribute[HttpCodegenTemplateView]("ctx")
  
  /**
   * Option.get throws NoSuchElementException when the view has no route group, so rendering needs
   * a view that carries one; nothing has been written yet at this point.
   */
  val routeGroup = ctx.routeGroup.get
  val operations = routeGroup.operations
  /**
   * With its single entry, the first output line reads from typing import Annotated, Protocol; any
   * names added here are comma-joined before Protocol.
   */
  val typingSymbols = _root_.scala.List.apply[scala.Predef.String]("Annotated")
  renderContext << "from typing import "
  renderContext <<< typingSymbols.mkString(", ")
  // Annotated, Protocol and Field are imported in every module whether or not a stub uses them,
  // and the noqa: F401 markers keep flake8 from reporting them as unused.
  renderContext << ", Protocol  # noqa: F401\n\nfrom pydantic import Field  # noqa: F401\n"
  
  // Tests the mapped Python type, so a bare Timestamp with EpochSeconds (float) or HttpDate (str)
  // format adds no import, while List[Timestamp] maps to list[datetime], splits on brackets,
  // commas and spaces into list and datetime, and does add it.
  if ((operations.flatMap(((op) => op.inputMembers)).exists(((m) => ((httpMemberPythonType(m.typeName, m.timestampFormat).split("[\\[\\], ]+").contains("datetime"))))))) {
  renderContext << "from datetime import datetime  # noqa: F401\n"
  
  }
  // Here the raw model type name is split instead, e.g. Map[String, BigDecimal] yields Map, String
  // and BigDecimal, so a nested BigDecimal still pulls in Decimal.
  if (operations.flatMap(((op) => op.inputMembers)).exists(((m) => m.typeName.split("[\\[\\], ]+").contains("BigDecimal")))) {
  renderContext << "from decimal import Decimal  # noqa: F401\n"
  }
  
  // Names from all operations are deduplicated and sorted, so each model is imported once in
  // alphabetical order; e.g. Pet with no package override gives from <models package>.pet import
  // Pet.
  for (typeName <- operations.flatMap(((op) => operationImportedModelNames(op, ctx.service))).distinct.sorted) {
  renderContext << "from "
  renderContext <<< modelTypeImportModule(ctx, typeName)
  renderContext << " import "
  renderContext <<< typeName
  renderContext << "\n"
  
  }
  // The tags pet-store and pet_store both give the class name PetStoreApiServiceProtocol.
  renderContext << "\nclass "
  renderContext <<< protocolClassName(routeGroup.tag)
  renderContext << "(Protocol):\n"
  // Stubs appear in the order routeGroup.operations holds them.
  for (operation <- operations) {
  renderContext << "    async def "
  renderContext <<< operationMethodName(operation.name)
  renderContext << "(\n        self,\n"
  // Payload members are skipped here because they reach the method through the body parameters
  // written by the next two loops.
  for (member <- operation.inputMembers.filter(((m) => isRouteParameter(m)))) {
  renderContext << "        "
  renderContext <<< snakeCase(member.name)
  renderContext << ": "
  renderContext <<< httpMemberTypeAnnotation(member.typeName, member.timestampFormat, member.required)
  renderContext << ",\n"
  
  }
  // The Option acts as a zero-or-one loop: only a Document body binding adds a parameter, named
  // and typed after the input shape, e.g. CreatePetInput gives create_pet_input: CreatePetInput.
  for (inputShape <- documentBodyInputShape(operation)) {
  renderContext << "        "
  renderContext <<< snakeCase(inputShape.getName)
  renderContext << ": "
  renderContext <<< inputShape.getName
  renderContext << ",\n"
  
  }
  // Only a Members binding yields a non-empty list, and only a Document binding yields a shape
  // above, so at most one of these two loops writes anything for an operation.
  for (member <- bodyBindingMembers(operation)) {
  renderContext << "        "
  renderContext <<< snakeCase(member.name)
  renderContext << ": "
  renderContext <<< httpMemberTypeAnnotation(member.typeName, member.timestampFormat, member.required)
  renderContext << ",\n"
  
  }
  renderContext << "    ) -> "
  // The union of every distinct response variant type, with None added when the success variant is
  // empty.
  renderContext <<< operationProtocolReturnType(operation)
  renderContext << ":\n        "
  // Documentation becomes the stub's docstring; without it, the ellipsis still gives the method a
  // valid body.
  renderContext <<< operation.documentation.map(pythonMultilineStringLiteral).getOrElse("...")
  renderContext << "\n"
  
  }
  /**
   * The first pass splits a lowercase letter or digit from a following capital (getPetById →
   * get_Pet_By_Id), and the second splits an acronym from the next word (HTTPServer →
   * HTTP_Server); lowercasing then gives get_pet_by_id and http_server. Names without capitals
   * come back unchanged.
   */
  def snakeCase(name: String): String =
    name
      .replaceAll("([a-z0-9])([A-Z])", "$1_$2")
      .replaceAll("([A-Z]+)([A-Z][a-z])", "$1_$2")
      .toLowerCase
  
  /**
   * List[...] and Map[String, ...] are unwrapped by cutting off the prefix and the final bracket
   * and recursing, e.g. Map[String, List[Long]] → dict[str, list[int]]. Any name outside the
   * table, such as a model type or a Map with another key type, is returned as is.
   */
  def pythonTypeName(typeName: String): String =
    if (typeName.startsWith("List[")) {
      val inner = typeName.substring(5, typeName.length - 1)
      s"list[${pythonTypeName(inner)}]"
    } else if (typeName.startsWith("Map[String, ")) {
      val inner = typeName.substring("Map[String, ".length, typeName.length - 1)
      s"dict[str, ${pythonTypeName(inner)}]"
    } else {
      typeName match {
        case "String" => "str"
        case "Integer" => "int"
        case "Long" => "int"
        case "Float" => "float"
        case "Double" => "float"
        case "Boolean" => "bool"
        case "BigInteger" => "int"
        case "BigDecimal" => "Decimal"
        case "Timestamp" => "datetime"
        case "Blob" => "bytes"
        case "Document" => "object"
        case "Unit" => "None"
        case other => other
      }
    }
  
  /**
   * Backslashes are escaped first so the ones added for quotes and line breaks are not doubled
   * again, and \r\n is replaced before a lone \n or \r so one Windows line break becomes a single
   * \n escape.
   */
  def pythonStringLiteral(value: String): String =
    "\"" + value
      .replace("\\", "\\\\")
      .replace("\"", "\\\"")
      .replace("\r\n", "\\n")
      .replace("\n", "\\n")
      .replace("\r", "\\n") + "\""
  
  /**
   * Only backslashes and double quotes are escaped, so the value's own line breaks stay literal
   * inside the triple quotes while no quote in it can end the literal early.
   */
  def pythonMultilineStringLiteral(value: String): String =
    s"\"\"\"${value.replace("\\", "\\\\").replace("\"", "\\\"")}\"\"\""
  
  /**
   * A single-line value of up to 100 characters becomes an escaped one-line literal. Anything
   * longer, or containing a newline, goes into a triple-quoted literal with only
   * backslashes and quotes escaped.
   */
  def pythonOptionalStringLiteral(value: Option[String]): String =
    value match {
      case None => "None"
      case Some(value) if !value.contains('\n') && value.length <= 100 =>
        pythonStringLiteral(value)
      case Some(value) =>
        pythonMultilineStringLiteral(value)
    }
  
  def operationMethodName(operationName: String): String =
    snakeCase(operationName)
  
  def apiModuleName(tag: String): String =
    s"${tag}_api"
  
  def protocolClassName(tag: String): String =
    // Splits on runs of underscores and hyphens and drops empty pieces, so leading or doubled
    // separators add nothing; only the first character of each piece is uppercased, e.g.
    // my-petStore → MyPetStoreApiServiceProtocol. A tag made only of separators leaves just the
    // suffix.
    tag.split("[_\\-]+").filter(_.nonEmpty).map(segment => s"${segment.head.toUpper}${segment.tail}").mkString + "ApiServiceProtocol"
  
  def routerImportAlias(moduleName: String): String =
    moduleName.split("_").filter(_.nonEmpty).map(segment => s"${segment.head.toUpper}${segment.tail}").mkString + "Router"
  
  def modelsPackageName(packageName: String): String =
    s"$packageName.models"
  
  def modelTypePackageName(ctx: HttpCodegenTemplateView, typeName: String): String =
    // A per-type entry in typePackageNames wins; otherwise the type lives in the shared models
    // package.
    ctx.typePackageNames.getOrElse(typeName, ctx.modelsPackageName)
  
  def modelTypeImportModule(ctx: HttpCodegenTemplateView, typeName: String): String =
    // One module per type, named by its snake_cased name, e.g. PetStatus → <package>.pet_status.
    s"${modelTypePackageName(ctx, typeName)}.${snakeCase(typeName)}"
  
  def serviceErrorExceptionName(errorName: String): String =
    s"${errorName}ApiError"
  
  def serviceErrorHandlerName(errorName: String): String =
    // Handler and registration names share the snake_cased error name, e.g. NotFound →
    // handle_not_found_api_error and on_not_found_api_error.
    s"handle_${snakeCase(errorName)}_api_error"
  
  def serviceErrorRegistrationName(errorName: String): String =
    s"on_${snakeCase(errorName)}_api_error"
  
  def serviceErrorUsesProblem(error: HttpServiceError): Boolean =
    error.problemBinding.isDefined
  
  def serviceErrorsNeedProblemImport(service: HttpService): Boolean =
    service.serviceErrors.exists(_.problemBinding.isDefined)
  
  def problemBindingDefaultDetailLiteral(binding: HttpProblemBinding): String =
    binding.defaultDetail.map(pythonStringLiteral).getOrElse("None")
  
  /**
   * The timestamp format only matters for a bare Timestamp: EpochSeconds → float, HttpDate → str,
   * and any other format or none → datetime. A nested timestamp such as List[Timestamp] goes
   * through pythonTypeName and is always datetime.
   */
  def httpMemberPythonType(typeName: String, timestampFormat: Option[HttpTimestampFormat]): String =
    if (typeName == "Timestamp") {
      timestampFormat match {
        case Some(HttpTimestampFormat.EpochSeconds) => "float"
        case Some(HttpTimestampFormat.HttpDate) => "str"
        case _ => "datetime"
      }
    } else {
      pythonTypeName(typeName)
    }
  
  def httpMemberTypeAnnotation(
    typeName: String,
    timestampFormat: Option[HttpTimestampFormat],
    required: Boolean
  ): String =
    // An optional member becomes a union with None, e.g. an optional Integer → int | None; no
    // default value is added here.
    if (required) {
      httpMemberPythonType(typeName, timestampFormat)
    } else {
      s"${httpMemberPythonType(typeName, timestampFormat)} | None"
    }
  
  /**
   * Required members get Ellipsis, which FastAPI reads as required, and optional ones default to
   * None. A path label is aliased only when snake_casing changed its name (petId → Path(...,
   * alias="petId"), id → Path(...)); query and header members always carry their wire name as
   * alias.
   */
  def fastapiParameterBinding(member: HttpOperationInputMember): String =
    member.binding match {
      case _: HttpInputMemberBinding.PathLabel =>
        val pathAlias = if (snakeCase(member.name) == member.name) "" else s", alias=\"${member.name}\""
        if (member.required) s"Path(...$pathAlias)" else s"Path(None$pathAlias)"
      case HttpInputMemberBinding.Query(queryName) =>
        if (member.required) s"Query(..., alias=\"$queryName\")" else s"Query(None, alias=\"$queryName\")"
      case HttpInputMemberBinding.Header(headerName) =>
        if (member.required) s"Header(..., alias=\"$headerName\")" else s"Header(None, alias=\"$headerName\")"
      case HttpInputMemberBinding.Payload(_) =>
        if (member.required) "Body(...)" else "Body(None)"
    }
  
  def isRouteParameter(member: HttpOperationInputMember): Boolean =
    member.binding match {
      case HttpInputMemberBinding.Payload(_) => false
      case _ => true
    }
  
  def operationHasBody(operation: HttpOperation): Boolean =
    operation.bodyBinding != HttpOperationBodyBinding.None
  
  def routeGroupHasBody(operations: List[HttpOperation]): Boolean =
    operations.exists(operationHasBody)
  
  def documentBodyInputShape(operation: HttpOperation) =
    operation.bodyBinding match {
      case HttpOperationBodyBinding.Document(inputShape) => Some(inputShape)
      case _ => None
    }
  
  def bodyBindingMembers(operation: HttpOperation): List[HttpOperationInputMember] =
    operation.bodyBinding match {
      case HttpOperationBodyBinding.Members(members) => members
      case _ => Nil
    }
  
  /**
   * Counts every input member, route parameters included, so a required path label on its own
   * makes this true.
   */
  def documentBodyRequired(operation: HttpOperation): Boolean =
    operation.inputMembers.exists(_.required)
  
  /**
   * A Document body contributes its input shape; a Members body contributes only the distinct
   * types of its structure-typed members.
   */
  def operationBodyModelNames(operation: HttpOperation): List[String] =
    operation.bodyBinding match {
      case HttpOperationBodyBinding.Document(inputShape) => List(inputShape.getName)
      case HttpOperationBodyBinding.Members(members) =>
        members.filter(member => HttpSmithyTypeResolver.isStructureTypeName(member.typeName)).map(_.typeName).distinct
      case _ => Nil
    }
  
  /**
   * Combines the body model names, every response variant type except __empty__, and, for each
   * input or body member, the model names its type refers to (checked against the service's
   * structures, unions and enums), plus the member's own type when it is a structure. Duplicates
   * across the three sources are dropped and the result is sorted.
   */
  def operationImportedModelNames(operation: HttpOperation, service: HttpService): List[String] = {
    val structureNames = service.structures.map(_.name).toSet
    val unionNames = service.unions.map(_.name).toSet
    val enumNames = (service.stringEnums.map(_.name) ++ service.intEnums.map(_.name)).toSet
    val variantTypes = operation.responseBinding.allVariants.map(_.variantTypeName).filterNot(_ == "__empty__")
    val inputMemberModelTypes = (operation.inputMembers ++ bodyBindingMembers(operation)).flatMap(member =>
      val referenced = referencedModelTypeNames(member.typeName, structureNames, unionNames, enumNames)
      val direct = if (HttpSmithyTypeResolver.isStructureTypeName(member.typeName)) List(member.typeName) else Nil
      referenced ++ direct
    )
    (operationBodyModelNames(operation) ++ variantTypes ++ inputMemberModelTypes).distinct.sorted
  }
  
  def bodyParameterBinding(required: Boolean): String =
    if (required) "Body(...)" else "Body(None)"
  
  /**
   * Keyword arguments of the form name=name, in the same order as the stub's parameters: route
   * parameters, then the document body or the body members.
   */
  def operationCallArgumentList(operation: HttpOperation): List[String] = {
    val routeArgs = operation.inputMembers.filter(isRouteParameter).map(member =>
      s"${snakeCase(member.name)}=${snakeCase(member.name)}"
    )
  
    val bodyArgs = operation.bodyBinding match {
      case HttpOperationBodyBinding.Document(inputShape) =>
        val paramName = snakeCase(inputShape.getName)
        List(s"$paramName=$paramName")
      case HttpOperationBodyBinding.Members(bodyMembers) =>
        bodyMembers.map(member => s"${snakeCase(member.name)}=${snakeCase(member.name)}")
      case _ =>
        Nil
    }
  
    routeArgs ++ bodyArgs
  }
  
  def operationCallArguments(operation: HttpOperation): String =
    operationCallArgumentList(operation).mkString(", ")
  
  /**
   * Two or fewer arguments stay on one line, e.g. await services.pets_api.get_pet(pet_id=pet_id);
   * three or more are written one per line at a 12-space indent with a trailing comma, and the
   * call closes at 8 spaces.
   */
  def operationServiceCallExpression(routeGroupTag: String, operation: HttpOperation): String = {
    val args = operationCallArgumentList(operation)
    val target = s"services.${apiModuleName(routeGroupTag)}.${operationMethodName(operation.name)}"
  
    if (args.length <= 2)
      s"await $target(${operationCallArguments(operation)})"
    else
      s"await $target(\n            ${args.mkString(",\n            ")},\n        )"
  }
  
  /**
   * Looks only at the success variant: no success variant, or one named __empty__, gives None;
   * otherwise the result is its type name.
   */
  def responseTypeName(operation: HttpOperation): String =
    operation.responseBinding.successVariant match {
      case None => "None"
      case Some(variant) if variant.variantTypeName == "__empty__" => "None"
      case Some(variant) => variant.variantTypeName
    }
  
  /**
   * E.g. variants __empty__ (success) and NotFoundError give NotFoundError | None, while Pet
   * (success) and NotFoundError give Pet | NotFoundError. With no named types and no empty
   * success, the result is None.
   */
  def operationProtocolReturnType(operation: HttpOperation): String =
  {
    val hasEmptySuccess = operation.responseBinding.successVariant.exists(_.variantTypeName == "__empty__")
    val types =
      operation.responseBinding.allVariants.map(_.variantTypeName).filterNot(_ == "__empty__").distinct
  
    val allTypes = if (hasEmptySuccess) types :+ "None" else types
  
    if (allTypes.isEmpty) "None" else allTypes.mkString(" | ")
  }
  
  def responseVariantMediaType(mediaType: Option[String]): String =
    mediaType.map(value => s"'$value'").getOrElse("None")
  
  /**
   * A single pair is written with a trailing comma, (("a", "b"),), because Python treats a
   * parenthesized value without one as the value itself; an empty list gives ().
   */
  def pythonTupleOfPairs(pairs: List[(String, String)]): String =
    pairs match {
      case Nil =>
        "()"
      case (a, b) :: Nil =>
        s"((\"$a\", \"$b\"),)"
      case _ =>
        pairs
          .map { case (left, right) => s"(\"$left\", \"$right\")" }
          .mkString("(", ", ", ")")
    }
  
  def responseVariantHeaderBindings(headerBindings: List[(String, String)]): String =
    pythonTupleOfPairs(headerBindings)
  
  def responseVariantStaticHeaders(staticHeaders: List[(String, String)]): String =
    pythonTupleOfPairs(staticHeaders)
  
  def structureMemberPythonType(member: HttpStructureMember): String =
    httpMemberPythonType(member.typeName, member.timestampFormat)
  
  def unionVariantTypeName(unionName: String, memberName: String): String =
    s"${unionName}${memberName.capitalize}"
  
  def unionTypeAlias(unionName: String, memberNames: Seq[String]): String =
    memberNames.map(unionVariantTypeName(unionName, _)).mkString(" | ")
  
  def unionMemberPythonType(member: HttpUnionMember): String =
    httpMemberPythonType(member.typeName, member.timestampFormat)
  
  /**
   * True when a member's own type already carries the name its variant class would get, e.g. union
   * Pet with member dog of type PetDog.
   */
  def unionMemberTypeNameCollidesWithVariant(unionName: String, member: HttpUnionMember): Boolean =
    unionVariantTypeName(unionName, member.name) == member.typeName
  
  def unionImportedTypeAlias(typeName: String, unionName: String, members: Seq[HttpUnionMember]): String =
    if (members.exists(unionMemberTypeNameCollidesWithVariant(unionName, _))) s"${typeName}Shape" else typeName
  
  /**
   * A colliding member is annotated with its type name plus Shape, e.g. PetDogShape; every other
   * member gets its mapped Python type.
   */
  def unionMemberAnnotatedTypeName(unionName: String, member: HttpUnionMember): String =
    if (unionMemberTypeNameCollidesWithVariant(unionName, member))
      s"${member.typeName}Shape"
    else
      unionMemberPythonType(member)
  
  def clientClassName(tag: String): String =
    tag.split("[_\\-]+").filter(_.nonEmpty).map(segment => s"${segment.head.toUpper}${segment.tail}").mkString + "ApiClient"
  
  def clientModuleName(tag: String): String =
    s"${tag}_client"
  
  def isPathLabelMember(member: HttpOperationInputMember): Boolean =
    member.binding match {
      case _: HttpInputMemberBinding.PathLabel => true
      case _ => false
    }
  
  def isHeaderMember(member: HttpOperationInputMember): Boolean =
    member.binding match {
      case HttpInputMemberBinding.Header(_) => true
      case _ => false
    }
  
  /**
   * Each path label placeholder is renamed to the snake_cased parameter so the f-string reads the
   * Python variable, e.g. /pets/{petId} → f"{self._base_url}/pets/{pet_id}"; placeholders without
   * a matching path member stay as they are.
   */
  def clientRequestUrlExpression(operation: HttpOperation): String = {
    val pathMembers = operation.inputMembers.filter(isPathLabelMember)
    val interpolatedUri = pathMembers.foldLeft(operation.uri) { (uri, member) =>
      uri.replace(s"{${member.name}}", s"{${snakeCase(member.name)}}")
    }
    s"f\"{self._base_url}$interpolatedUri\""
  }
  
  def clientHeaderMembers(operation: HttpOperation): List[HttpOperationInputMember] =
    operation.inputMembers.filter(isHeaderMember)
  
  def clientHeaderBindingName(member: HttpOperationInputMember): String =
    member.binding match {
      case HttpInputMemberBinding.Header(headerName) => headerName
      case _ => member.name
    }
  
  /**
   * With no header members, headers is declared as None; otherwise it starts as an empty dict and
   * each header is stored under its wire name via str(), with optional ones wrapped in an
   * is-not-None check. Every line carries an 8-space method-body indent.
   */
  def clientRequestHeadersBlock(operation: HttpOperation): String = {
    val headerMembers = clientHeaderMembers(operation)
    if (headerMembers.isEmpty) {
      "        headers: dict[str, str] | None = None"
    } else {
      val assignmentLines = headerMembers.map { member =>
        val headerName = clientHeaderBindingName(member)
        val paramName = snakeCase(member.name)
  
        if (member.required) {
          s"        headers[\"$headerName\"] = str($paramName)"
        } else {
          s"""        if $paramName is not None:
             |            headers["$headerName"] = str($paramName)""".stripMargin
        }
      }
  
      ("        headers: dict[str, str] = {}" +: assignmentLines).mkString("\n")
    }
  }
  
  /**
   * Returns a fragment beginning with , json= to append to a request call, or an empty string when
   * there is no body. A Document body or a single structure-typed member is serialized with
   * model_dump(mode="json", exclude_none=True); a single other member is passed as is; zero or
   * several members become a dict keyed by wire name, e.g. {"name": name, "petId": pet_id}.
   */
  def clientRequestJsonArgument(operation: HttpOperation): String =
    operation.bodyBinding match {
      case HttpOperationBodyBinding.None =>
        ""
      case HttpOperationBodyBinding.Document(inputShape) =>
        val paramName = snakeCase(inputShape.getName)
        s""", json=$paramName.model_dump(mode="json", exclude_none=True)"""
      case HttpOperationBodyBinding.Members(bodyMembers) =>
        if (bodyMembers.size == 1) {
          val member = bodyMembers.head
          if (HttpSmithyTypeResolver.isStructureTypeName(member.typeName)) {
            s""", json=${snakeCase(member.name)}.model_dump(mode="json", exclude_none=True)"""
          } else {
            s""", json=${snakeCase(member.name)}"""
          }
        } else {
          val entries = bodyMembers.map(member => s""""${member.name}": ${snakeCase(member.name)}""").mkString(", ")
          s", json={$entries}"
        }
    }
  
  def clientMethodParameters(operation: HttpOperation): List[String] = {
    val routeParams = operation.inputMembers.filter(isRouteParameter).map(member =>
      s"${snakeCase(member.name)}: ${httpMemberTypeAnnotation(member.typeName, member.timestampFormat, member.required)}"
    )
  
    val bodyParams = operation.bodyBinding match {
      case HttpOperationBodyBinding.Document(inputShape) =>
        List(s"${snakeCase(inputShape.getName)}: ${inputShape.getName}")
      case HttpOperationBodyBinding.Members(bodyMembers) =>
        bodyMembers.map(member => s"${snakeCase(member.name)}: ${httpMemberTypeAnnotation(member.typeName, member.timestampFormat, member.required)}")
      case _ =>
        Nil
    }
  
    routeParams ++ bodyParams
  }
  
  def clientMethodReturnType(operation: HttpOperation): String =
    operationProtocolReturnType(operation)
  
  }
}
