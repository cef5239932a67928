package org.dalritix.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Manages loading and checking of known abbreviations.
 * Combines built-in defaults from a resource file with user-provided file (if any).
 */
public class KnownAbbreviations {

    private final Set<String> abbreviations = new HashSet<>();

    /**
     * Loads built-in abbreviations from classpath resource.
     */
    public void loadFromResources() {
        try (InputStream is = getClass().getClassLoader().getResourceAsStream("known_abbreviations.txt")) {
            if (is == null) {
                System.err.println("Warning: known_abbreviations.txt not found on classpath");
                return;
            }
            try (BufferedReader br = new BufferedReader(new InputStreamReader(is))) {
                br.lines()
                        .map(String::trim)
                        .filter(s -> !s.isEmpty() && !s.startsWith("#"))
                        .map(String::toUpperCase)
                        .forEach(abbreviations::add);
            }
        } catch (IOException e) {
            System.err.println("Error loading built-in abbreviations: " + e.getMessage());
        }
    }

    /**
     * Loads user-provided abbreviations from file (if exists).
     *
     * @param file Path to the abbreviations file.
     */
    public void loadFromFile(Path file) {
        if (file == null || !Files.isRegularFile(file)) return;

        try (BufferedReader br = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            br.lines()
                    .map(String::trim)
                    .filter(s -> !s.isEmpty() && !s.startsWith("#"))
                    .map(String::toUpperCase)
                    .forEach(abbreviations::add);
        } catch (IOException e) {
            System.err.println("Error loading user abbreviations: " + e.getMessage());
        }
    }

    /**
     * Checks if a token is a known abbreviation (case-insensitive).
     */
    public boolean contains(String token) {
        if (token == null) return false;
        return abbreviations.contains(token.toUpperCase());
    }

    /**
     * Returns an unmodifiable view of all loaded abbreviations.
     */
    public Set<String> getAll() {
        return Collections.unmodifiableSet(abbreviations);
    }
}
