package org.dalritix.naming;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dalritix.util.KnownAbbreviations;

/**
 * Name normalization for XSD schema files and XML identifiers,
 * handling known abbreviations and conventions.
 */
public class AbbreviationAwareNameNormalizer implements NameNormalizer {

  private static final Logger LOGGER = Logger.getLogger("org.dalritix");

  private final KnownAbbreviations abbreviations;
  private final String versionTxt;

  /**
   * Creates a new AbbreviationAwareNameNormalizer with the given
   * abbreviations set and version used to replace
   * filename version suffixes like {@code _V5_0}.
   *
   * @param abbreviations an instance of KnownAbbreviations (non-null)
   * @param currentVersion the current version to use for filename normalization
   * @throws NullPointerException if abbreviations or currentVersion is null
   */
  public AbbreviationAwareNameNormalizer(KnownAbbreviations abbreviations, String currentVersion) {
    this.abbreviations = Objects.requireNonNull(abbreviations, "abbreviations must not be null");
    this.versionTxt = Objects.requireNonNull(currentVersion, "currentVersion must not be null");
  }

  /**
   * Converts an XML/XSD-style name (possibly PascalCase, ALLCAPS, mixed)
   * into lowerCamelCase, honoring known abbreviations by cases.
   *
   * @param name  raw name (e.g., "PatternTerm", "Abstract", "BillingCode")
   * @return normalized lowerCamelCase name (e.g., "patternTerm", "abstract", "billingCode")
   */@Override
  public String toLowerCamelCase(String name) {
    Set<String> knownTerms = abbreviations.getAll();
    if (name == null || name.trim().isEmpty()) {
      return name;
    }

    if (name.equals("st96Version")) {
      return "st97Version";
    }
    if (name.toLowerCase().contains("xsd")) {
      name = name.replaceAll("(?i)xsd", "Schema");
    }
    if (Character.isLowerCase(name.charAt(0))) {
      return name;
    }

    String lccName = name;

    /**
     * Names starting with a known camelCase term: lower-case only the first name part.
     */
    if (!knownTerms.isEmpty()) {
      for (String knownTerm : knownTerms) {
        if (isCamelCase(knownTerm) && name.startsWith(knownTerm)) {
          List<String> nameParts = getNameParts(name);
          StringBuilder sb = new StringBuilder();
          for (String part : nameParts) {
            if (sb.length() == 0) {
              sb.append(part.toLowerCase());
            } else {
              sb.append(part);
            }
          }
          String normalizedCamel = sb.toString();
          LOGGER.log(Level.FINER, "NameNormalizer.toLowerCamelCase: raw={0}, normalized={1} (camelCase term prefix match)",
              new Object[]{name, normalizedCamel});
          return normalizedCamel;
        }
      }
    }

    // Special case for multi-term starting with known terms with size greater than 1:
    if (!knownTerms.isEmpty()) {
      // get the first and second known terms in the name
      String term1 = null;
      String term2 = null;

      for (String knownTerm : knownTerms) {
        if (knownTerm.length() > 1 && name.startsWith(knownTerm)) {
          // check that the rest of the name starts with another known term
          for (String knownTerm2 : knownTerms) {
            if (knownTerm2.length() > 1 &&
                name.substring(knownTerm.length()).startsWith(knownTerm2)) {
              term1 = knownTerm;
              term2 = knownTerm2;
              break;
            }
          }
          if (term1 != null) {
            break;
          }
        }
      }

      // here we have two knownTerms in the prefix of the input name. Return this name with the first term lower-cased.
      if (term1 != null) {
        String normalizedName = term1.toLowerCase().concat(name.substring(term1.length()));
        LOGGER.log(Level.FINER, "NameNormalizer.toLowerCamelCase: raw={0}, normalized={1} (known-term prefix match)", new Object[]{name, normalizedName});
        return normalizedName;
      }
    }

     /* standard logic for general name conversion */
    List<String> nameParts = getNameParts(name);
    if (nameParts.isEmpty()) {
      return name;
    }

    if (!knownTerms.isEmpty()) {
      for (String knownTerm : knownTerms) {
        String firstPart = nameParts.get(0);
        if (knownTerm.length() <= 3 && firstPart.length() <= 3 && knownTerm.equalsIgnoreCase(firstPart)) {
          lccName = firstPart.toLowerCase();  // lower-case the whole abbreviation
          break;
        } else if (knownTerm.length() > 3 && firstPart.length() > 3 && firstPart.toLowerCase().startsWith(knownTerm.toLowerCase())) {
          // modify the case of abbreviation at the begin to lower case only
          lccName = knownTerm.toLowerCase().concat(firstPart.substring(knownTerm.length()));
          break;
        }
      }
    }
    if (lccName.equals(name)) {
      lccName = nameParts.get(0).toLowerCase();
    }
    final StringBuilder result = new StringBuilder(lccName);

    for (int i = 1; i < nameParts.size(); i++) {
      result.append(nameParts.get(i));
    }

    String normalized = result.toString();
     LOGGER.log(Level.FINER, "NameNormalizer.toLowerCamelCase: raw={0}, normalized={1}", new Object[]{name, normalized});
    return normalized;
  }

  /**
   * Decides the output JSON Schema filename for a given XSD file.
   *
   * @param xsdPath input XSD path
   * @return output filename, e.g., {@code patentCommon.json}
   * @throws NullPointerException if xsdPath is null
   */
  @Override
  public String decideOutputFilename(final Path xsdPath) {
    Objects.requireNonNull(xsdPath,
        "xsdPath must not be null");

    final String fileName = xsdPath.getFileName().toString();
    String base = stripExtension(fileName);

    // Special handling for external standards
    if (isInExternalStandards(xsdPath)) {
      // Keep the original name, e.g.
      // ExternalStandards/patentCooperationTreaty.xsd →
      //        patentCooperationTreaty.json
      final String filename = base + ".json";
      LOGGER.log(Level.FINER, "NameNormalizer.decideOutputFilename: source={0}, externalStandards=true, filename={1}",
          new Object[]{xsdPath, filename});
      return filename;
    }

    if (base.equals("st96Version")) {
      base = "st97Version";
    } else if (base.toLowerCase().contains("xsd")) {
      base = base.replaceAll("(?i)xsd", "Schema");
    }

    String pattern = "_V\\d+_\\d+";
    Pattern regex = Pattern.compile(pattern);
    Matcher matcher = regex.matcher(base);

    if (matcher.find()) {
      base = base.replaceAll(pattern, "_" + versionTxt);// replace the version suffix with the current version
    }

    base = base.replaceAll("[\\s\\-]+", "_");

    final String filename = toLowerCamelCase(base) + ".json";
    LOGGER.log(Level.FINER, "NameNormalizer.decideOutputFilename: source={0}, externalStandards=false, filename={1}",
        new Object[]{xsdPath, filename});
    return filename;
  }

  /**
   * Returns filename without extension.
   * <ul>
   *   <li>DocumentInstance.xsd → DocumentInstance</li>
   *   <li>common-markup_v5_0.xsd → common-markup_v5_0</li>
   *   <li>DocumentInstance.json → DocumentInstance</li>
   *   <li>patentCooperationTreaty.xsd → patentCooperationTreaty (already lowerCamelCase)</li>
   * </ul>
   *
   * @param fileName the file name (with or without extension)
   * @return the file name without extension
   */
  @Override
  public String stripExtension(final String fileName) {
    if (fileName == null) {
      return null;
    }
    final int dotIndex = fileName.lastIndexOf('.');
    return (dotIndex >= 0) ? fileName.substring(0, dotIndex) : fileName;
  }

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
   * @return {@code true} if path is within ExternalStandards directory, {@code false} otherwise (also for {@code null})
   */
  @Override
  public boolean isInExternalStandards(final Path path) {
    if (path == null) {
      return false;
    }

    // Walk up the directory tree to find ExternalStandards directory
    Path current = path.toAbsolutePath().normalize();
    while (current != null) {
      final Path fileName = current.getFileName();
      if (fileName != null && "ExternalStandards".equals(fileName.toString())) {
        return true;
      }
      current = current.getParent();
    }
    return false;
  }

  /**
   * Checks if a mixed-case string is likely to be CamelCase:
   * after the first uppercase letter, another uppercase letter occurs beyond index 1.
   *
   * @param str The string to check.
   * @return true if the string is CamelCase, false otherwise.
   */
  private static boolean isCamelCase(String str) {
    if (str == null) {
      return false;
    } else if (str.equals(str.toLowerCase()) || str.equals(str.toUpperCase())) {
      return false;
    } else {
      int lastUpper = -1;
      for (int i = 0; i < str.length(); i++) {
        if (Character.isUpperCase(str.charAt(i))) {
          if (lastUpper == -1) {
            lastUpper++;
          } else {
            if (i > lastUpper + 1) {
              return true;
            }
          }
        }
      }
    }
    return false;
  }
  /**
   *  Gets and returns a list of name elements of a non-empty String.
   *
   * @param name a String to be split for collecting its name elements.
   * @return name elements list.
   */
  private static List<String> getNameParts(String name) {

    List<String> parts = new ArrayList<>();
    if (name == null || name.isEmpty()) {
      return parts;
    }
    StringBuilder buffer = new StringBuilder();
    String versionString = null;
    char[] chars = name.toCharArray();

    if (name.toLowerCase().contains("_v")) {
      versionString = name.substring(name.toLowerCase().indexOf("_v"));
      chars = name.substring(0, name.toLowerCase().indexOf("_v")).toCharArray();
    }

    if (chars.length == 0) {
      return parts;
    }
    buffer.append(chars[0]);

    for (int i = 1; i < chars.length; i++) {
      if (Character.isLowerCase(chars[i])) {
        if (Character.isUpperCase(chars[i - 1]) && ((i + 1 < chars.length && Character.isUpperCase(chars[i + 1])))) {
          // a lowercase letter between two uppercase letters ends the current part
          buffer.append(chars[i]);
          if (!buffer.toString().trim().isEmpty()) {
            parts.add(buffer.toString());
            buffer = new StringBuilder();
          }
        } else if (Character.isLowerCase(chars[i - 1]) && i + 1 < chars.length && Character.isUpperCase(chars[i + 1])) {
          // a lowercase letter followed by an uppercase letter ends the current part
          buffer.append(chars[i]);
          if (!buffer.toString().trim().isEmpty()) {
            parts.add(buffer.toString());
            buffer = new StringBuilder();
          }
        } else {
          // keep appending
          buffer.append(chars[i]);
        }
      } else if (Character.isUpperCase(chars[i])) {
        // an uppercase letter followed by a lowercase letter starts a new part
        if ((Character.isLowerCase(chars[i - 1]) && i + 1 < chars.length && Character.isLowerCase(chars[i + 1]))
            || (Character.isUpperCase(chars[i - 1]) && i + 1 < chars.length && Character.isLowerCase(chars[i + 1])))
        {
          if (!buffer.toString().trim().isEmpty()) {
            parts.add(buffer.toString());
            buffer = new StringBuilder();
          }
          buffer.append(chars[i]);
        } else {
          buffer.append(chars[i]);
        }
      } else if (!Character.isDigit(chars[i])) {
        // neither letter nor digit: keep the whole name (without its version suffix) as a single part
        parts.clear();
        parts.add(new String(chars));
        buffer = null;
        break;
      } else { //we have a digit:
        // a digit followed by an uppercase letter ends the current part
        // B5P2 >>> B5 P2 and B2IF1 >>> B2 IF1
        if (i + 1 < chars.length && Character.isUpperCase(chars[i + 1]) && !buffer.toString().trim().isEmpty()) {
          buffer.append(chars[i]);
          parts.add(buffer.toString());
          buffer = new StringBuilder();
        } else {
          buffer.append(chars[i]);
        }
      }
    }

    if ((buffer != null) && (!buffer.toString().trim().isEmpty())) {
      parts.add(buffer.toString());
    }

    if (versionString != null) {
      parts.add(versionString);
    }
    return parts;
  }

}
