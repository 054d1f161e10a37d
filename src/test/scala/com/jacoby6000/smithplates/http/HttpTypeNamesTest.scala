/*
 * Unit tests for the two type-name helpers that the renderer uses to compute model imports.
 */
package com.jacoby6000.smithplates.http

import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

class HttpTypeNamesTest {

  @Test def referencedModelTypeNamesFindsModelsInsideNestedTypes(): Unit = {
    val names = HttpModelTypeNames.referencedModelTypeNames(
      "Map[String, List[Map[String, Pet]]]",
      Set("Pet", "Owner"),
      Set("Shape"),
      Set("Color")
    )
    // Only names found in one of the sets are kept, so the unused Owner is absent and words such
    // as Map and String are dropped.
    assertEquals(List("Pet"), names)
    assertEquals(List("Shape", "Color"), HttpModelTypeNames.referencedModelTypeNames("Map[String, Shape]", Set.empty, Set("Shape"), Set("Color")) ++
      HttpModelTypeNames.referencedModelTypeNames("Color", Set.empty, Set.empty, Set("Color")))
    assertEquals(Nil, HttpModelTypeNames.referencedModelTypeNames("List[String]", Set("Pet"), Set.empty, Set.empty))
    // A name found in none of the sets gives Nil, even though it looks like a model name.
    assertEquals(Nil, HttpModelTypeNames.referencedModelTypeNames("Stranger", Set("Pet"), Set.empty, Set.empty))
  }

  @Test def isStructureTypeNameTellsModelsFromSimpleAndCollectionTypes(): Unit = {
    assertTrue(HttpSmithyTypeResolver.isStructureTypeName("Pet"))
    // Simple types and List or Map names count as non-models.
    List("String", "Integer", "Timestamp", "Document", "Unit", "List[Pet]", "Map[String, Pet]")
      .foreach(name => assertFalse(HttpSmithyTypeResolver.isStructureTypeName(name), name))
  }
}
