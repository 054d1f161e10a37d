/*
 * Writes the opening of a generated Python module for an HTTP service. The engine calls render on
 * the class, which forwards to the companion object; that method reads the service view from the
 * render context's "ctx" attribute and writes a module docstring naming the service. The object's
 * render also defines local helpers that turn model type names, member bindings and operations
 * into Python text: snake_case names, type annotations, FastAPI parameter markers, string and
 * tuple literals, keyword-argument lists and client request pieces. The helpers only build strings
 * from their arguments and the view, so their call order does not matter.
 */
package scalate.precompiled.python.src.http.server.apis

import org.fusesource.scalate.{RenderContext, Template}

/**
 * Template instance the Scalate engine creates; it keeps no state and hands rendering to the
 * companion object.
 */
class ApisTemplate extends Template {
  
  def render(context: RenderContext): Unit = ApisTemplate.render(context)
  

}

/**
 * Holds the rendering logic so that it lives in one place, whatever number of template instances
 * exist.
 */
object ApisTemplate {
  
  import com.jacoby6000.smithplates.http.model.{HttpOperation, HttpOperationBodyBinding, HttpOperationInputMember, HttpInputMemberBinding, HttpProblemBinding, HttpService, HttpServiceError}
  import com.jacoby6000.smithplates.http.service.renderer.HttpCodegenTemplateView
  import com.jacoby6000.smithplates.http.HttpModelTypeNames
  import com.jacoby6000.smithplates.http.{HttpSmithyTypeResolver => SmithyTypeResolver}

  
def render(templateContext: RenderContext): Unit = {
val context = templateContext.attribute[RenderContext]("context")
/**
 * Service view used by the output below; it supplies the service shape, per-type package overrides
 * and the default models package.
 */
val ctx = templateContext.attribute[HttpCodegenTemplateView]("ctx")

def apiModuleName(tag: String): String = s"${tag}_api"

/**
 * The first pattern splits a lowercase letter or digit from the next capital, and the second
 * splits an acronym from a following capitalised word. For example, "getHTTPResponse" becomes
 * "get_HTTPResponse", then "get_HTTP_Response", then "get_http_response".
 */
def snakeCase(name: String): String = name
    .replaceAll("([a-z0-9])([A-Z])", "$1_$2")
    .replaceAll("([A-Z]+)([A-Z][a-z])", "$1_$2")
    .toLowerCase

/**
 * Recurses through list and string-keyed map wrappers; each wrapper's inner text is taken by
 * dropping the prefix and the last character, so the name must end with its closing bracket. For
 * example, "List[Map[String, Integer]]" gives "list[dict[str, int]]". Names not in the table, such
 * as model types, pass through unchanged.
 */
def pythonTypeName(typeName: String): String =
    if (typeName.startsWith("List[")) {
      val inner = typeName.substring("List[".length, typeName.length - 1)
      s"list[${pythonTypeName(inner)}]"
    } else if (typeName.startsWith("Map[String, ")) {
      val inner = typeName.substring("Map[String, ".length, typeName.length - 1)
      s"dict[str, ${pythonTypeName(inner)}]"
    } else
      typeName match {
        case "String"     => "str"
        case "Integer"    => "int"
        case "Blob"       => "bytes"
        case "Long"       => "int"
        case "Unit"       => "None"
        case "Float"      => "float"
        case "Document"   => "object"
        case "BigDecimal" => "Decimal"
        case "Boolean"    => "bool"
        case "BigInteger" => "int"
        case "Double"     => "float"
        case "Timestamp"  => "datetime"
        case other        => other
      }

/**
 * Backslashes are escaped first, so the backslashes added for quotes and newlines are not doubled.
 * CRLF is replaced before a lone LF or CR, so "a\r\nb" gives one \n escape, not two.
 */
def pythonStringLiteral(value: String): String =
    "\"" + value
      .replace("\\", "\\\\")
      .replace("\"", "\\\"")
      .replace("\r\n", "\\n")
      .replace("\n", "\\n")
      .replace("\r", "\\n") + "\""

/**
 * Newlines stay raw inside the triple quotes; only backslashes and double quotes are escaped.
 */
def pythonMultilineStringLiteral(value: String): String =
    "\"\"\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"\"\""

def pythonOptionalStringLiteral(value: Option[String]): String =
    value match {
      case None => "None"
      case Some(value) =>
        // Values with a newline or over 100 characters go between triple quotes, with
        // only backslashes and quotes escaped.
        // All others get a single-line escaped literal.
        if (value.contains('\n') || value.length > 100) pythonMultilineStringLiteral(value)
        else pythonStringLiteral(value)
    }

def operationMethodName(operationName: String): String = snakeCase(operationName)

/**
 * Splits on runs of underscores or hyphens, drops empty pieces and capitalises each one. For
 * example, "user-profile_v2" gives "UserProfileV2ApiServiceProtocol".
 */
def protocolClassName(tag: String): String = 
    s"${tag.split("[_\\-]+").filter(_.nonEmpty).map(segment => segment.head.toUpper.toString + segment.tail).mkString}ApiServiceProtocol"

/**
 * Splits only on underscores, so "order_api" gives "OrderApiRouter".
 */
def routerImportAlias(moduleName: String): String =
    moduleName
      .split("_")
      .filter(_.nonEmpty)
      .map(segment => segment.head.toUpper.toString + segment.tail)
      .mkString + "Router"

def modelsPackageName(packageName: String): String = s"${packageName}.models"

/**
 * This ctx parameter shadows the render-level one. A type listed in typePackageNames uses its own
 * package; any other type falls back to the view's models package.
 */
def modelTypePackageName(ctx: HttpCodegenTemplateView, typeName: String): String =
    ctx.typePackageNames.getOrElse(typeName, ctx.modelsPackageName)

/**
 * For example, "OrderItem" with no override gives "<models package>.order_item".
 */
def modelTypeImportModule(ctx: HttpCodegenTemplateView, typeName: String): String =
    s"${modelTypePackageName(ctx, typeName)}.${snakeCase(typeName)}"

def serviceErrorExceptionName(errorName: String): String = s"${errorName}ApiError"

/**
 * For example, error "NotFound" gives "handle_not_found_api_error"; the registration name follows
 * the same pattern with an "on_" prefix.
 */
def serviceErrorHandlerName(errorName: String): String = s"handle_${snakeCase(errorName)}_api_error"

def serviceErrorRegistrationName(errorName: String): String = s"on_${snakeCase(errorName)}_api_error"

def serviceErrorUsesProblem(error: HttpServiceError): Boolean = error.problemBinding.isDefined

def serviceErrorsNeedProblemImport(service: HttpService): Boolean =
    service.serviceErrors.exists(_.problemBinding.isDefined)

/**
 * A missing default detail becomes Python None; a present one becomes a single-line escaped
 * literal.
 */
def problemBindingDefaultDetailLiteral(binding: HttpProblemBinding): String =
    binding.defaultDetail.map(pythonStringLiteral).getOrElse("None")

/**
 * Only a bare "Timestamp" looks at the format: epoch seconds map to float, HTTP-date maps to str,
 * and no format or any other format maps to datetime. A wrapped type such as "List[Timestamp]"
 * goes through pythonTypeName and always gives list[datetime].
 */
def httpMemberPythonType(typeName: String, timestampFormat: Option[com.jacoby6000.smithplates.http.model.HttpTimestampFormat]): String =
    if (typeName == "Timestamp") {
      timestampFormat match {
        case Some(com.jacoby6000.smithplates.http.model.HttpTimestampFormat.EpochSeconds) => "float"
        case Some(com.jacoby6000.smithplates.http.model.HttpTimestampFormat.HttpDate) => "str"
        case _ => "datetime"
      }
    } else pythonTypeName(typeName)

/**
 * An optional member gets the PEP 604 form, such as "int | None".
 */
def httpMemberTypeAnnotation(typeName: String, timestampFormat: Option[com.jacoby6000.smithplates.http.model.HttpTimestampFormat], required: Boolean): String =
    if (required) httpMemberPythonType(typeName, timestampFormat)
    else s"${httpMemberPythonType(typeName, timestampFormat)} | None"

/**
 * In FastAPI, "..." marks a required parameter and None gives an optional one a default. A path
 * label gets an alias only when its name is not already snake_case: "userId" gives Path(...,
 * alias="userId"), while "id" gives Path(...). Query and header members always alias to their wire
 * names.
 */
def fastapiParameterBinding(member: HttpOperationInputMember): String =
    member.binding match {
      case _: HttpInputMemberBinding.PathLabel =>
        val pathAlias = if (snakeCase(member.name) == member.name) "" else s", alias=\"${member.name}\""
        if (member.required) s"Path(...${pathAlias})" else s"Path(None${pathAlias})"
      case HttpInputMemberBinding.Query(name) =>
        if (member.required) s"Query(..., alias=\"$name\")" else s"Query(None, alias=\"$name\")"
      case HttpInputMemberBinding.Header(name) =>
        if (member.required) s"Header(..., alias=\"$name\")" else s"Header(None, alias=\"$name\")"
      case _: HttpInputMemberBinding.Payload =>
        if (member.required) "Body(...)" else "Body(None)"
    }

/**
 * Path, query and header members count as route parameters; only payload-bound members do not.
 */
def isRouteParameter(member: HttpOperationInputMember): Boolean =
    member.binding match {
      case _: HttpInputMemberBinding.Payload => false
      case _ => true
    }

/**
 * Compares with the binding's own None case, not with Scala's Option None.
 */
def operationHasBody(operation: HttpOperation): Boolean =
    operation.bodyBinding != HttpOperationBodyBinding.None

def routeGroupHasBody(operations: List[HttpOperation]): Boolean = operations.exists(operationHasBody)

def documentBodyInputShape(operation: HttpOperation) =
    operation.bodyBinding match {
      case binding: HttpOperationBodyBinding.Document => Some(binding.inputShape)
      case _ => None
    }

def bodyBindingMembers(operation: HttpOperation): List[HttpOperationInputMember] =
    operation.bodyBinding match {
      case binding: HttpOperationBodyBinding.Members => binding.members
      case _ => Nil
    }

/**
 * This checks the body members of the operation only, not its route parameters.
 */
def documentBodyRequired(operation: HttpOperation): Boolean =
    // Reads inputMembers rather than bodyBinding, so a payload member counts only when it is
    // listed in inputMembers.
    operation.inputMembers.exists(member => member.required && !isRouteParameter(member))

/**
 * A document body yields its single input shape name. A member body yields the distinct member
 * types that resolve to structures, while scalars and collections are left out.
 */
def operationBodyModelNames(operation: HttpOperation): List[String] =
    operation.bodyBinding match {
      case binding: HttpOperationBodyBinding.Document =>
        List(binding.inputShape.getName)
      case binding: HttpOperationBodyBinding.Members =>
        binding.members
          .filter(member => SmithyTypeResolver.isStructureTypeName(member.typeName))
          .map(_.typeName)
          .distinct
      case _ => Nil
    }

/**
 * Collects names for import from three sources: body models, response variants other than the
 * "__empty__" marker, and model types referenced by route and body members. Deduplication and
 * sorting give the same import order for the same operation.
 */
def operationImportedModelNames(operation: HttpOperation, service: HttpService): List[String] = {
    val structureNames = service.structures.map(_.name).toSet
    val unionNames = service.unions.map(_.name).toSet
    val enumNames = (service.stringEnums.map(_.name) ++ service.intEnums.map(_.name)).toSet
    val variantTypes = operation.responseBinding.allVariants.map(_.variantTypeName).filterNot(_ == "__empty__")
    val inputMemberModelTypes = (operation.inputMembers ++ bodyBindingMembers(operation)).flatMap { member =>
      val referenced = HttpModelTypeNames.referencedModelTypeNames(member.typeName, structureNames, unionNames, enumNames)
      // Structure types are added directly even when the reference scan already found them;
      // distinct below removes the duplicate.
      val direct = if (SmithyTypeResolver.isStructureTypeName(member.typeName)) List(member.typeName) else Nil
      referenced ++ direct
    }
    (operationBodyModelNames(operation) ++ variantTypes ++ inputMemberModelTypes).distinct.sorted
  }

def bodyParameterBinding(required: Boolean): String = if (required) "Body(...)" else "Body(None)"

/**
 * Builds keyword arguments as "name=name", route members first in inputMembers order and then body
 * members. A document body passes one argument named after the snake-cased shape.
 * clientMethodParameters uses the same order, so generated signatures and calls line up.
 */
def operationCallArgumentList(operation: HttpOperation): List[String] = {
    val routeArgs = operation.inputMembers.filter(isRouteParameter).map { member =>
      val name = snakeCase(member.name)
      s"$name=$name"
    }
    val bodyArgs =
      operation.bodyBinding match {
        case binding: HttpOperationBodyBinding.Document =>
          val paramName = snakeCase(binding.inputShape.getName)
          List(s"$paramName=$paramName")
        case binding: HttpOperationBodyBinding.Members =>
          binding.members.map { member =>
            val name = snakeCase(member.name)
            s"$name=$name"
          }
        case _ => Nil
      }
    routeArgs ++ bodyArgs
  }

def operationCallArguments(operation: HttpOperation): String = operationCallArgumentList(operation).mkString(", ")

def operationServiceCallExpression(routeGroupTag: String, operation: HttpOperation): String = {
    val args = operationCallArgumentList(operation)
    val target = s"services.${apiModuleName(routeGroupTag)}.${operationMethodName(operation.name)}"
    // One or two arguments stay on one line, such as "await
    // services.order_api.get_order(order_id=order_id)". Three or more are placed one per line at a
    // 12-space indent with a trailing comma, and the closing parenthesis sits at 8 spaces.
    if (args.length <= 2) {
      s"await $target(${operationCallArguments(operation)})"
    } else {
      s"await $target(\n            ${args.mkString(",\n            ")},\n        )"
    }
  }

/**
 * A missing success variant and the "__empty__" marker both map to Python None.
 */
def responseTypeName(operation: HttpOperation): String =
    operation.responseBinding.successVariant match {
      case None => "None"
      case Some(variant) => if (variant.variantTypeName == "__empty__") "None" else variant.variantTypeName
    }

/**
 * Returns the union of all distinct variant types, with None added only when the success variant
 * is empty. For example, an empty success plus a "NotFoundError" variant gives "NotFoundError |
 * None", and an operation with no variants gives "None".
 */
def operationProtocolReturnType(operation: HttpOperation): String = {
    val hasEmptySuccess = operation.responseBinding.successVariant.exists(_.variantTypeName == "__empty__")
    val types = operation.responseBinding.allVariants.map(_.variantTypeName).filterNot(_ == "__empty__").distinct
    val all = if (hasEmptySuccess) types :+ "None" else types
    if (all.isEmpty) "None" else all.mkString(" | ")
  }

/**
 * Wraps the value in single quotes without escaping it.
 */
def responseVariantMediaType(mediaType: Option[String]): String =
    mediaType.map(value => s"'$value'").getOrElse("None")

def pythonTupleOfPairs(pairs: List[(String, String)]): String =
    pairs match {
      case Nil => "()"
      // A one-element Python tuple needs a trailing comma
      case (name, value) :: Nil => s"((\"$name\", \"$value\"),)"
      // For example, two pairs give (("a", "b"), ("c", "d")). Names and values are inserted
      // without escaping.
      case xs => xs.map { case (left, right) => s"(\"$left\", \"$right\")" }.mkString("(", ", ", ")")
    }

def responseVariantHeaderBindings(headerBindings: List[(String, String)]): String = pythonTupleOfPairs(headerBindings)

def responseVariantStaticHeaders(staticHeaders: List[(String, String)]): String = pythonTupleOfPairs(staticHeaders)

def structureMemberPythonType(member: com.jacoby6000.smithplates.http.model.HttpStructureMember): String =
    httpMemberPythonType(member.typeName, member.timestampFormat)

/**
 * For example, union "Pet" with member "dog" gives "PetDog"; unionTypeAlias joins these names as
 * "PetDog | PetCat".
 */
def unionVariantTypeName(unionName: String, memberName: String): String = s"$unionName${memberName.capitalize}"

def unionTypeAlias(unionName: String, memberNames: Seq[String]): String =
    memberNames.map(memberName => unionVariantTypeName(unionName, memberName)).mkString(" | ")

def unionMemberPythonType(member: com.jacoby6000.smithplates.http.model.HttpUnionMember): String =
    httpMemberPythonType(member.typeName, member.timestampFormat)

/**
 * True when a member's own type has the same name as the variant class generated for it, such as
 * member "dog" of type "PetDog" in union "Pet".
 */
def unionMemberTypeNameCollidesWithVariant(unionName: String, member: com.jacoby6000.smithplates.http.model.HttpUnionMember): Boolean =
    unionVariantTypeName(unionName, member.name) == member.typeName

/**
 * A colliding type is imported under a "Shape" suffix, such as "PetDogShape", so that it does not
 * clash with the generated variant class.
 */
def unionImportedTypeAlias(typeName: String, unionName: String, members: Seq[com.jacoby6000.smithplates.http.model.HttpUnionMember]): String =
    if (members.exists(member => member.typeName == typeName && unionMemberTypeNameCollidesWithVariant(unionName, member))) s"${typeName}Shape" else typeName

def unionMemberAnnotatedTypeName(unionName: String, member: com.jacoby6000.smithplates.http.model.HttpUnionMember): String =
    // A colliding member uses the raw type name plus "Shape"; any other member goes through the
    // usual Python type mapping.
    if (unionMemberTypeNameCollidesWithVariant(unionName, member)) s"${member.typeName}Shape" else unionMemberPythonType(member)

def clientClassName(tag: String): String = 
    s"${tag.split("[_\\-]+").filter(_.nonEmpty).map(segment => segment.head.toUpper.toString + segment.tail).mkString}ApiClient"

def clientModuleName(tag: String): String = s"${tag}_client"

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
 * Rewrites each exact "{memberName}" placeholder to its snake_case variable, then prefixes the
 * client's base URL as a Python f-string. For example, "/users/{userId}" gives
 * f"{self._base_url}/users/{user_id}". Placeholders written any other way are left unchanged.
 */
def clientRequestUrlExpression(operation: HttpOperation): String = {
    val pathMembers = operation.inputMembers.filter(isPathLabelMember)
    val interpolatedUri = pathMembers.foldLeft(operation.uri) { (uri, member) =>
      uri.replace(s"{${member.name}}", s"{${snakeCase(member.name)}}")
    }
    "f\"{self._base_url}" + interpolatedUri + "\""
  }

def clientHeaderMembers(operation: HttpOperation): List[HttpOperationInputMember] =
    operation.inputMembers.filter(isHeaderMember)

/**
 * The fallback to the member name is reached only for members without a header binding.
 */
def clientHeaderBindingName(member: HttpOperationInputMember): String =
    member.binding match {
      case HttpInputMemberBinding.Header(name) => name
      case _ => member.name
    }

/**
 * Emits method-body lines at an 8-space indent. With no header members, headers is declared as
 * None. Otherwise a dict is built: required headers are set unconditionally through str(), and
 * optional ones are set under an is-not-None guard whose body stripMargin leaves at 12 spaces.
 */
def clientRequestHeadersBlock(operation: HttpOperation): String = {
    val headerMembers = clientHeaderMembers(operation)
    if (headerMembers.isEmpty) {
      "        headers: dict[str, str] | None = None"
    } else {
      val lines = headerMembers.map { member =>
        val headerName = clientHeaderBindingName(member)
        val paramName = snakeCase(member.name)
        if (member.required) {
          s"        headers[\"$headerName\"] = str($paramName)"
        } else {
          s"""        if $paramName is not None:
            |            headers["$headerName"] = str($paramName)""".stripMargin
        }
      }
      ("        headers: dict[str, str] = {}" +: lines).mkString("\n")
    }
  }

/**
 * Returns either an empty string or a fragment starting with ", json=", so it can be appended
 * straight after the call's earlier arguments. A document body is serialised with pydantic's
 * model_dump in JSON mode, without None fields.
 */
def clientRequestJsonArgument(operation: HttpOperation): String =
    operation.bodyBinding match {
      case HttpOperationBodyBinding.None => ""
      case binding: HttpOperationBodyBinding.Document =>
        val paramName = snakeCase(binding.inputShape.getName)
        ", json=" + paramName + ".model_dump(mode=\"json\", exclude_none=True)"
      case binding: HttpOperationBodyBinding.Members =>
        // A single member, or a dict of several keyed by their wire names, is sent in its JSON
        // form.
        if (binding.members.size == 1) {
          val member = binding.members.head
          ", json=to_jsonable_python(" + snakeCase(member.name) + ", exclude_none=True)"
        } else {
          // Keys are the member names as declared and values are the snake_case variables, such as
          // {"itemId": item_id}.
          val entries = binding.members.map(member => s""""${member.name}": ${snakeCase(member.name)}""").mkString(", ")
          ", json=to_jsonable_python({" + entries + "}, exclude_none=True)"
        }
    }

def clientMethodParameters(operation: HttpOperation): List[String] = {
    val routeParams = operation.inputMembers.filter(isRouteParameter).map { member =>
      s"${snakeCase(member.name)}: ${httpMemberTypeAnnotation(member.typeName, member.timestampFormat, member.required)}"
    }
    val bodyParams =
      operation.bodyBinding match {
        case binding: HttpOperationBodyBinding.Document =>
          // A document body parameter is always annotated with the bare shape name and is never
          // optional.
          List(s"${snakeCase(binding.inputShape.getName)}: ${binding.inputShape.getName}")
        case binding: HttpOperationBodyBinding.Members =>
          binding.members.map { member =>
            s"${snakeCase(member.name)}: ${httpMemberTypeAnnotation(member.typeName, member.timestampFormat, member.required)}"
          }
        case _ => Nil
      }
    routeParams ++ bodyParams
  }

/**
 * Uses the same union as the server protocol, so client and service signatures declare the same
 * results.
 */
def clientMethodReturnType(operation: HttpOperation): String = operationProtocolReturnType(operation)

// The literal parts go out through <<, which writes them unchanged; the service name goes through
// <<<, which applies the context's escaping.
templateContext << ("\"\"\"Generated HTTP route modules for ")
templateContext <<< (ctx.service.shapeId.getName)
templateContext << (".\"\"\"\n")

  }
}
