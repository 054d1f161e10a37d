package com.jacoby6000.smithplates.http

import software.amazon.smithy.model.Model
import software.amazon.smithy.model.shapes.*
import software.amazon.smithy.model.traits.UnitTypeTrait

object HttpSmithyTypeResolver {

  private val simpleTypeNames =
    Set("String", "Integer", "Long", "Float", "Double", "BigInteger", "BigDecimal", "Boolean", "Blob", "Timestamp", "Document", "Unit")

  /** Whether a type name names a generated model rather than a simple type, a `List[…]` or a `Map[String, …]`. */
  def isStructureTypeName(typeName: String): Boolean =
    !simpleTypeNames(typeName) && !typeName.startsWith("List[") && !typeName.startsWith("Map[")

  /** The type name of a shape, such as `String`, `List[Pet]` or `Map[String, Pet]`; a member names its target's type. */
  def typeName(model: Model, shape: Shape): String = shape match {
    case member: MemberShape => typeName(model, model.expectShape(member.getTarget))
    case _ if shape.getId == UnitTypeTrait.UNIT => "Unit"
    case _: EnumShape | _: IntEnumShape | _: StructureShape | _: UnionShape => shape.getId.getName
    case _: StringShape => "String"
    case _: IntegerShape | _: ByteShape | _: ShortShape => "Integer"
    case _: LongShape => "Long"
    case _: FloatShape => "Float"
    case _: DoubleShape => "Double"
    case _: BigIntegerShape => "BigInteger"
    case _: BigDecimalShape => "BigDecimal"
    case _: BooleanShape => "Boolean"
    case _: BlobShape => "Blob"
    case _: DocumentShape => "Document"
    case _: TimestampShape => "Timestamp"
    case list: ListShape => s"List[${typeName(model, list.getMember)}]"
    case map: MapShape => s"Map[String, ${typeName(model, map.getValue)}]"
  }
}
