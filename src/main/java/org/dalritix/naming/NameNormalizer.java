package org.dalritix.naming;

import java.nio.file.Path;

/**
 * Name normalization for XSD schema filenames and XML identifiers,
 * handling known abbreviations and conventions.
 */
public interface NameNormalizer {

  /**
   * Converts an XML/XSD-style name (possibly PascalCase, ALLCAPS, mixed)
   * into lowerCamelCase, honoring known abbreviations by cases.
   *
   * @param name  raw name (e.g., "PatternTerm", "Abstract", "BillingCode")
   * @return normalized lowerCamelCase name (e.g., "patternTerm", "abstract", "billingCode")
   */
  String toLowerCamelCase(String name);

  /**
   * Decides the output JSON Schema filename for a given XSD file.
   *
   * <p><b>Behavior:</b></p>
   * <ul>
   *   <li>If file is in {@code ExternalStandards/} → keep original base name with {@code .json} extension</li>
   *   <li>Otherwise → apply lowerCamelCase transformation</li>
   * </ul>
   *
   * <p><b>Examples:</b></p>
   * <ul>
   *   <li>{@code common-markup_V5_0.xsd} (current version {@code V5_2}) → {@code common_markup_V5_2.json}</li>
   *   <li>{@code DocumentInstance.xsd} → {@code documentInstance.json}</li>
   *   <li>{@code ExternalStandards/patentCooperationTreaty.xsd} → {@code patentCooperationTreaty.json}</li>
   * </ul>
   *
   * @param xsdPath input XSD path
   * @return output filename with {@code .json} extension
   * @throws NullPointerException if xsdPath is null
   */
  String decideOutputFilename(final Path xsdPath);

  /**
   * Returns filename without extension.
   *
   * <p><b>Examples:</b></p>
   * <ul>
   *   <li>{@code DocumentInstance.xsd} → {@code DocumentInstance}</li>
   *   <li>{@code common-markup_v5_0.xsd} → {@code common-markup_v5_0}</li>
   *   <li>{@code DocumentInstance.json} → {@code DocumentInstance}</li>
   *   <li>{@code patentCooperationTreaty.xsd} → {@code patentCooperationTreaty}</li>
   * </ul>
   *
   * @param fileName the file name (with or without extension)
   * @return the file name without extension
   */
  String stripExtension(final String fileName);

  /**
   * Checks if the given file path is located within an ExternalStandards directory.
   *
   * <p>This checks if the path or any parent directory of the path is named "ExternalStandards".</p>
   *
   * <p><b>Examples:</b></p>
   * <ul>
   *   <li>{@code /repo/data/xsd/ExternalStandards/patentCooperationTreaty.xsd} → true</li>
   *   <li>{@code /repo/data/xsd/core/patentCommon.xsd} → false</li>
   *   <li>{@code /repo/data/xsd/ExternalStandards/subfolder/document.xsd} → true</li>
   * </ul>
   *
   * @param path the file path to check
   * @return {@code true} if path is within ExternalStandards directory, {@code false} otherwise
   */
  boolean isInExternalStandards(final Path path);
}
