/*
 * Renders a Python module docstring for a generated HTTP routes package, using the service name
 * taken from the render context's "ctx" attribute. The object's render method first defines local
 * helpers that turn model type names, member names, HTTP bindings and response variants into
 * Python, FastAPI and client source fragments. Those helpers build on a few shared pieces:
 * snakeCase, pythonTypeName, httpMemberPythonType and operationCallArgumentList. The class
 * delegates to the object so the template engine can instantiate it and call render.
 */
package scalate.precompiled.python.src.http.server.python.src.http.server.apis

import org.fusesource.scalate._

object ScalateInitSsp {
  /**
   * Only the final three writes produce output; every def before them is a local helper scoped to
   * this call.
   */
  def render(_context: _root_.org.fusesource.scalate.RenderContext): _root_.scala.Unit = {
    import com.jacoby6000.smithplates.http.model.{HttpInputMemberBinding, HttpOperationBodyBinding, HttpProblemBinding, HttpTimestampFormat, HttpService}
    import com.jacoby6000.smithplates.http.HttpSmithyTypeResolver
    import com.jacoby6000.smithplates.http.service.renderer.HttpCodegenTemplateView

    // The first pass splits lower-or-digit to upper boundaries and the second splits acronym runs,
    // e.g. "getHTTPResponse" becomes "get_HTTPResponse", then "get_HTTP_Response", then
    // "get_http_response".
    def snakeCase(name: String): String =
      name
        .replaceAll("([a-z0-9])([A-Z])", "$1_$2")
        .replaceAll("([A-Z]+)([A-Z][a-z])", "$1_$2")
        .toLowerCase

    // Recurses through List and Map wrappers by slicing off the prefix and closing bracket, e.g.
    // "List[Map[String, Timestamp]]" gives "list[dict[str, datetime]]"; unrecognised names pass
    // through unchanged as model class names.
    def pythonTypeName(typeName: String): String =
      typeName match {
        case s if s.startsWith("List[") =>
          s"list[${pythonTypeName(s.substring(5, s.length - 1))}]"
        case s if s.startsWith("Map[String, ") =>
          s"dict[str, ${pythonTypeName(s.substring(12, s.length - 1))}]"
        case "String" => "str"
        case "Integer" | "Long" | "BigInteger" => "int"
        case "Blob" => "bytes"
        case "Unit" => "None"
        case "Float" | "Double" => "float"
        case "Document" => "object"
        case "BigDecimal" => "Decimal"
        case "Boolean" => "bool"
        case "Timestamp" => "datetime"
        case other => other
      }

    def pythonStringLiteral(value: String): String = {
      // Backslashes are escaped first so the backslashes added by later steps are not doubled, and
      // "\r\n" is replaced before "\n" and "\r" so a Windows line break becomes one "\n" rather
      // than two.
      val escaped = value
        .replace("\\", "\\\\")
        .replace("\"", "\\\"")
        .replace("\r\n", "\\n")
        .replace("\n", "\\n")
        .replace("\r", "\\n")
      "\"" + escaped + "\""
    }

    def pythonMultilineStringLiteral(value: String): String =
      s"\"\"\"$value\"\"\""

    // Absent text becomes Python None, single-line text of at most 100 characters becomes an
    // escaped one-line literal, and anything else is wrapped in triple quotes as is.
    def pythonOptionalStringLiteral(value: Option[String]): String =
      value match {
        case None => "None"
        case Some(text) if !text.contains('\n') && text.length <= 100 => pythonStringLiteral(text)
        case Some(text) => pythonMultilineStringLiteral(text)
      }

    def operationMethodName(operationName: String): String =
      snakeCase(operationName)

    def apiModuleName(tag: String): String =
      s"${tag}_api"

    // Splits on runs of underscores or hyphens and drops empty pieces so head is never taken on an
    // empty segment, e.g. "user-profiles" gives "UserProfilesApiServiceProtocol".
    def protocolClassName(tag: String): String = {
      val segments = tag.split("[_\\-]+").filter(_.nonEmpty).map { segment =>
        segment.head.toUpper.toString + segment.tail
      }
      s"${segments.mkString}ApiServiceProtocol"
    }

    // Splits on underscores only, e.g. "pets_api" gives "PetsApiRouter".
    def routerImportAlias(moduleName: String): String = {
      val segments = moduleName.split("_").filter(_.nonEmpty).map { segment =>
        segment.head.toUpper.toString + segment.tail
      }
      s"${segments.mkString}Router"
    }

    def modelsPackageName(packageName: String): String =
      s"$packageName.models"

    // Types with no entry in ctx.typePackageNames fall back to the view's shared models package.
    def modelTypePackageName(ctx: HttpCodegenTemplateView, typeName: String): String =
      ctx.typePackageNames.getOrElse(typeName, ctx.modelsPackageName)

    def modelTypeImportModule(ctx: HttpCodegenTemplateView, typeName: String): String =
      // E.g. a "PetOwner" type with no package override resolves to the models package followed by
      // ".pet_owner".
      s"${modelTypePackageName(ctx, typeName)}.${snakeCase(typeName)}"

    // For "NotFound" these three helpers give "NotFoundApiError", "handle_not_found_api_error" and
    // "on_not_found_api_error".
    def serviceErrorExceptionName(errorName: String): String =
      s"${errorName}ApiError"

    def serviceErrorHandlerName(errorName: String): String =
      s"handle_${snakeCase(errorName)}_api_error"

    def serviceErrorRegistrationName(errorName: String): String =
      s"on_${snakeCase(errorName)}_api_error"

    def serviceErrorUsesProblem(error: com.jacoby6000.smithplates.http.model.HttpServiceError): Boolean =
      error.problemBinding.isDefined

    def serviceErrorsNeedProblemImport(service: HttpService): Boolean =
      service.serviceErrors.exists(_.problemBinding.isDefined)

    def problemBindingDefaultDetailLiteral(binding: HttpProblemBinding): String =
      binding.defaultDetail.map(pythonStringLiteral).getOrElse("None")

    // The timestamp format only applies to a bare "Timestamp"; epoch seconds map to float,
    // HTTP-date to str, and any other or missing format to datetime, while wrapped types such as
    // "List[Timestamp]" go through pythonTypeName.
    def httpMemberPythonType(typeName: String, timestampFormat: Option[HttpTimestampFormat]): String =
      if (typeName == "Timestamp") {
        timestampFormat match {
          case Some(HttpTimestampFormat.EpochSeconds) => "float"
          case Some(HttpTimestampFormat.HttpDate) => "str"
          case _ => "datetime"
        }
      } else pythonTypeName(typeName)

    def httpMemberTypeAnnotation(
      typeName: String,
      timestampFormat: Option[HttpTimestampFormat],
      required: Boolean
    ): String =
      if (required) httpMemberPythonType(typeName, timestampFormat)
      else s"${httpMemberPythonType(typeName, timestampFormat)} | None"

    // "..." is the FastAPI marker for a required parameter. Path labels get an alias only when the
    // member name is not already snake case, e.g. "petId" gives Path(..., alias="petId"), while
    // query and header members always alias to their wire name.
    def fastapiParameterBinding(member: com.jacoby6000.smithplates.http.model.HttpOperationInputMember): String =
      member.binding match {
        case _: HttpInputMemberBinding.PathLabel =>
          val pathAlias =
            if (snakeCase(member.name) == member.name) ""
            else s", alias=\"${member.name}\""

          if (member.required) s"Path(...${pathAlias})"
          else s"Path(None${pathAlias})"

        case HttpInputMemberBinding.Query(queryName) =>
          if (member.required) s"Query(..., alias=\"$queryName\")"
          else s"Query(None, alias=\"$queryName\")"

        case HttpInputMemberBinding.Header(headerName) =>
          if (member.required) s"Header(..., alias=\"$headerName\")"
          else s"Header(None, alias=\"$headerName\")"

        case _: HttpInputMemberBinding.Payload =>
          if (member.required) "Body(...)"
          else "Body(None)"
      }

    // Every binding except a payload is passed as a route function parameter.
    def isRouteParameter(member: com.jacoby6000.smithplates.http.model.HttpOperationInputMember): Boolean =
      member.binding match {
        case _: HttpInputMemberBinding.Payload => false
        case _ => true
      }

    def operationHasBody(operation: com.jacoby6000.smithplates.http.model.HttpOperation): Boolean =
      operation.bodyBinding != HttpOperationBodyBinding.None

    def routeGroupHasBody(operations: List[com.jacoby6000.smithplates.http.model.HttpOperation]): Boolean =
      operations.exists(operationHasBody)

    def documentBodyInputShape(operation: com.jacoby6000.smithplates.http.model.HttpOperation) =
      operation.bodyBinding match {
        case HttpOperationBodyBinding.Document(inputShape) => Some(inputShape)
        case _ => None
      }

    def bodyBindingMembers(operation: com.jacoby6000.smithplates.http.model.HttpOperation): List[com.jacoby6000.smithplates.http.model.HttpOperationInputMember] =
      operation.bodyBinding match {
        case HttpOperationBodyBinding.Members(members) => members
        case _ => Nil
      }

    // Decided from operation.inputMembers, so one required input member makes the whole document
    // body required.
    def documentBodyRequired(operation: com.jacoby6000.smithplates.http.model.HttpOperation): Boolean =
      operation.inputMembers.exists(_.required)

    // A document body contributes its input shape name, and a member body contributes each
    // distinct member type that HttpSmithyTypeResolver classifies as a structure.
    def operationBodyModelNames(operation: com.jacoby6000.smithplates.http.model.HttpOperation): List[String] =
      operation.bodyBinding match {
        case HttpOperationBodyBinding.Document(inputShape) =>
          List(inputShape.getName())
        case HttpOperationBodyBinding.Members(members) =>
          members
            .filter(member => HttpSmithyTypeResolver.isStructureTypeName(member.typeName))
            .map(_.typeName)
            .distinct
        case _ => Nil
      }

    // Collects every model name an operation's module must import: body models, non-empty response
    // variant types, and types referenced from input and body members. The result is deduplicated
    // and sorted so the import order is stable across runs.
    def operationImportedModelNames(
      operation: com.jacoby6000.smithplates.http.model.HttpOperation,
      service: HttpService
    ): List[String] = {
      val structureNames = service.structures.map(_.name).toSet
      val unionNames = service.unions.map(_.name).toSet
      val enumNames = (service.stringEnums.map(_.name) ++ service.intEnums.map(_.name)).toSet
      val variantTypes = operation.responseBinding.allVariants
        .map(_.variantTypeName)
        .filterNot(_ == "__empty__")

      // Member types are checked against the service's structure, union and enum names so nested
      // references such as lists of a structure are found as well.
      val inputMemberModelTypes = (operation.inputMembers ++ bodyBindingMembers(operation)).flatMap { member =>
        val referenced = com.jacoby6000.smithplates.http.HttpModelTypeNames.referencedModelTypeNames(
          member.typeName,
          structureNames,
          unionNames,
          enumNames
        )
        val direct = if (HttpSmithyTypeResolver.isStructureTypeName(member.typeName)) List(member.typeName) else Nil
        referenced ++ direct
      }

      (operationBodyModelNames(operation) ++ variantTypes ++ inputMemberModelTypes).distinct.sorted
    }

    def bodyParameterBinding(required: Boolean): String =
      if (required) "Body(...)"
      else "Body(None)"

    // Produces keyword arguments, route parameters first and then body parameters, the same order
    // clientMethodParameters uses for declarations, e.g. a "petId" path label gives
    // "pet_id=pet_id".
    def operationCallArgumentList(operation: com.jacoby6000.smithplates.http.model.HttpOperation): List[String] = {
      val routeArgs = operation.inputMembers
        .filter(isRouteParameter)
        .map(member => s"${snakeCase(member.name)}=${snakeCase(member.name)}")

      val bodyArgs =
        operation.bodyBinding match {
          case HttpOperationBodyBinding.Document(inputShape) =>
            val paramName = snakeCase(inputShape.getName())
            s"$paramName=$paramName" :: Nil
          case HttpOperationBodyBinding.Members(members) =>
            members.map(member => s"${snakeCase(member.name)}=${snakeCase(member.name)}")
          case _ =>
            Nil
        }

      routeArgs ++ bodyArgs
    }

    def operationCallArguments(operation: com.jacoby6000.smithplates.http.model.HttpOperation): String =
      operationCallArgumentList(operation).mkString(", ")

    def operationServiceCallExpression(
      routeGroupTag: String,
      operation: com.jacoby6000.smithplates.http.model.HttpOperation
    ): String = {
      val args = operationCallArgumentList(operation)
      val target = s"services.${apiModuleName(routeGroupTag)}.${operationMethodName(operation.name)}"

      // Up to two arguments stay on one line; more are put one per line at twelve spaces with a
      // trailing comma and the closing parenthesis at eight spaces.
      if (args.length <= 2) s"await $target(${operationCallArguments(operation)})"
      else {
        val renderedArgs = args.mkString(",\n            ")
        s"await $target(\n            $renderedArgs,\n        )"
      }
    }

    // A missing success variant and the "__empty__" marker both map to Python None.
    def responseTypeName(operation: com.jacoby6000.smithplates.http.model.HttpOperation): String =
      operation.responseBinding.successVariant match {
        case None =>
          "None"
        case Some(variant) =>
          variant.variantTypeName match {
            case "__empty__" => "None"
            case _ => variant.variantTypeName
          }
      }

    // Builds a union of every distinct response variant type, appending None last when the success
    // variant is empty, e.g. an empty success plus a "NotFound" error gives "NotFound | None", and
    // no variants at all gives "None".
    def operationProtocolReturnType(operation: com.jacoby6000.smithplates.http.model.HttpOperation): String = {
      val hasEmptySuccess = operation.responseBinding.successVariant.exists(_.variantTypeName == "__empty__")
      val types = operation.responseBinding.allVariants
        .map(_.variantTypeName)
        .filterNot(_ == "__empty__")
        .distinct
      val allTypes = if (hasEmptySuccess) types :+ "None" else types

      allTypes match {
        case Nil => "None"
        case values => values.mkString(" | ")
      }
    }

    def responseVariantMediaType(mediaType: Option[String]): String =
      mediaType.map(value => s"'$value'").getOrElse("None")

    // A single pair needs a trailing comma so Python reads it as a one-element tuple: (("a",
    // "b"),).
    def pythonTupleOfPairs(pairs: List[(String, String)]): String =
      pairs match {
        case Nil => "()"
        case (a, b) :: Nil => s"((\"$a\", \"$b\"),)"
        case _ => pairs.map { case (left, right) => s"(\"$left\", \"$right\")" }.mkString("(", ", ", ")")
      }

    def responseVariantHeaderBindings(headerBindings: List[(String, String)]): String =
      pythonTupleOfPairs(headerBindings)

    def responseVariantStaticHeaders(staticHeaders: List[(String, String)]): String =
      pythonTupleOfPairs(staticHeaders)

    def structureMemberPythonType(member: com.jacoby6000.smithplates.http.model.HttpStructureMember): String =
      httpMemberPythonType(member.typeName, member.timestampFormat)

    // E.g. union "Shape" with member "circle" gives "ShapeCircle", and unionTypeAlias joins such
    // names with " | ".
    def unionVariantTypeName(unionName: String, memberName: String): String =
      s"$unionName${memberName.capitalize}"

    def unionTypeAlias(unionName: String, memberNames: Seq[String]): String =
      memberNames.map(memberName => unionVariantTypeName(unionName, memberName)).mkString(" | ")

    def unionMemberPythonType(member: com.jacoby6000.smithplates.http.model.HttpUnionMember): String =
      httpMemberPythonType(member.typeName, member.timestampFormat)

    // True when a member's own type is named exactly like the variant class generated for it, such
    // as a "circle" member of type "ShapeCircle".
    def unionMemberTypeNameCollidesWithVariant(unionName: String, member: com.jacoby6000.smithplates.http.model.HttpUnionMember): Boolean =
      unionVariantTypeName(unionName, member.name) == member.typeName

    def unionImportedTypeAlias(
      typeName: String,
      unionName: String,
      members: Seq[com.jacoby6000.smithplates.http.model.HttpUnionMember]
    ): String =
      // If any member of the union collides, the given type name gets a "Shape" suffix, whether or
      // not it is the colliding one.
      if (members.exists(unionMemberTypeNameCollidesWithVariant(unionName, _))) s"${typeName}Shape" else typeName

    def unionMemberAnnotatedTypeName(
      unionName: String,
      member: com.jacoby6000.smithplates.http.model.HttpUnionMember
    ): String =
      if (unionMemberTypeNameCollidesWithVariant(unionName, member)) s"${member.typeName}Shape"
      else unionMemberPythonType(member)

    def clientClassName(tag: String): String = {
      val segments = tag.split("[_\\-]+").filter(_.nonEmpty).map { segment =>
        segment.head.toUpper.toString + segment.tail
      }
      s"${segments.mkString}ApiClient"
    }

    def clientModuleName(tag: String): String =
      s"${tag}_client"

    def isPathLabelMember(member: com.jacoby6000.smithplates.http.model.HttpOperationInputMember): Boolean =
      member.binding match {
        case _: HttpInputMemberBinding.PathLabel => true
        case _ => false
      }

    def isHeaderMember(member: com.jacoby6000.smithplates.http.model.HttpOperationInputMember): Boolean =
      member.binding match {
        case HttpInputMemberBinding.Header(_) => true
        case _ => false
      }

    // Path placeholders are renamed to the snake_case method parameters inside a Python f-string,
    // e.g. "/pets/{petId}" gives f"{self._base_url}/pets/{pet_id}".
    def clientRequestUrlExpression(operation: com.jacoby6000.smithplates.http.model.HttpOperation): String = {
      val pathMembers = operation.inputMembers.filter(isPathLabelMember)
      val interpolatedUri = pathMembers.foldLeft(operation.uri) { (uri, member) =>
        uri.replace(s"{${member.name}}", s"{${snakeCase(member.name)}}")
      }
      s"f\"{self._base_url}$interpolatedUri\""
    }

    def clientHeaderMembers(operation: com.jacoby6000.smithplates.http.model.HttpOperation): List[com.jacoby6000.smithplates.http.model.HttpOperationInputMember] =
      operation.inputMembers.filter(isHeaderMember)

    def clientHeaderBindingName(member: com.jacoby6000.smithplates.http.model.HttpOperationInputMember): String =
      member.binding match {
        case HttpInputMemberBinding.Header(headerName) => headerName
        // For a header member this is the wire header name; any other binding falls back to the
        // member name.
        case _ => member.name
      }

    // Emits lines indented eight spaces for a method body. With no header members it declares
    // headers as None; otherwise it starts an empty dict and assigns each header as a string,
    // guarding optional ones with an "is not None" check.
    def clientRequestHeadersBlock(operation: com.jacoby6000.smithplates.http.model.HttpOperation): String = {
      val headerMembers = clientHeaderMembers(operation)
      if (headerMembers.isEmpty) {
        "        headers: dict[str, str] | None = None"
      } else {
        val assignmentLines = headerMembers.map { member =>
          val headerName = clientHeaderBindingName(member)
          val paramName = snakeCase(member.name)
          if (member.required) s"""        headers["$headerName"] = str($paramName)"""
          else
            s"""        if $paramName is not None:
               |            headers["$headerName"] = str($paramName)""".stripMargin
        }

        (Seq("        headers: dict[str, str] = {}") ++ assignmentLines).mkString("\n")
      }
    }

    // Returns a fragment starting with ", json=" to append to an existing call's arguments, or an
    // empty string when there is no body. Structure values are serialised with model_dump; several
    // members become a dict keyed by wire names, e.g. {"petId": pet_id, "name": name}.
    def clientRequestJsonArgument(operation: com.jacoby6000.smithplates.http.model.HttpOperation): String =
      operation.bodyBinding match {
        case HttpOperationBodyBinding.None =>
          ""
        case HttpOperationBodyBinding.Document(inputShape) =>
          val paramName = snakeCase(inputShape.getName())
          s", json=$paramName.model_dump(mode=\"json\", exclude_none=True)"
        case HttpOperationBodyBinding.Members(members) =>
          if (members.size == 1) {
            val member = members.head
            if (HttpSmithyTypeResolver.isStructureTypeName(member.typeName)) {
              s", json=${snakeCase(member.name)}.model_dump(mode=\"json\", exclude_none=True)"
            } else {
              s", json=${snakeCase(member.name)}"
            }
          } else {
            val entries = members.map { member =>
              s"""\"${ member.name }\": ${ snakeCase(member.name) }"""
            }.mkString(", ")
            s", json={$entries}"
          }
      }

    // Route members and body members use the same snake_case name and annotation rules, e.g. an
    // optional integer "limit" gives "limit: int | None", while a document body is typed by its
    // input shape name.
    def clientMethodParameters(operation: com.jacoby6000.smithplates.http.model.HttpOperation): List[String] = {
      val routeParams = operation.inputMembers
        .filter(isRouteParameter)
        .map { member =>
          s"${snakeCase(member.name)}: ${httpMemberTypeAnnotation(member.typeName, member.timestampFormat, member.required)}"
        }

      val bodyParams =
        operation.bodyBinding match {
          case HttpOperationBodyBinding.Document(inputShape) =>
            List(s"${snakeCase(inputShape.getName())}: ${inputShape.getName()}")
          case HttpOperationBodyBinding.Members(members) =>
            members.map { member =>
              s"${snakeCase(member.name)}: ${httpMemberTypeAnnotation(member.typeName, member.timestampFormat, member.required)}"
            }
          case _ =>
            Nil
        }

      routeParams ++ bodyParams
    }

    def clientMethodReturnType(operation: com.jacoby6000.smithplates.http.model.HttpOperation): String =
      operationProtocolReturnType(operation)

    // Both attributes are read by name from the render context; ctx supplies the service whose
    // shape name goes into the docstring.
    val context = _context.attribute[RenderContext]("context")
    val ctx = _context.attribute[HttpCodegenTemplateView]("ctx")
    // The literal parts are written as is with <<, while the service name goes through <<<, which
    // applies the context's escaping; e.g. a service named "PetStore" yields a docstring line
    // ending in "PetStore." plus a newline.
    _context << "\"\"\"Generated HTTP route modules for "
    _context <<< {(ctx.service.shapeId.getName())}
    _context << ".\"\"\"\n"
  }
}

/**
 * Template entry point for the engine; all rendering stays in the companion object.
 */
class ScalateInitSsp extends _root_.org.fusesource.scalate.Template {
  override def render(context: _root_.org.fusesource.scalate.RenderContext): _root_.scala.Unit = {
    ScalateInitSsp.render(context)
  }
}
