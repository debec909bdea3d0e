/*
 * Stand-in for the entity codegen library, which no registry serves: reads entity metadata and
 * writes a class for each entity, and on request a class of its property names.
 */
package com.elnovio.pl.metadata.codegen;

import com.elnovio.pl.metadata.codegen.util.Logger;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Generates a java class for every entity described by an {@code <entity>} metadata file.
 */
public class Codegen {

    private final Builder config;

    private Codegen(Builder config) {
        this.config = config;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Reads the metadata of all modules and checks every property type before any file is
     * written.
     */
    public void run() throws Exception {
        final DocumentBuilder parser = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        final Map<String, Element> entities = new LinkedHashMap<String, Element>();
        for (Module module : config.modules) {
            for (Path root : module.roots) {
                for (Path file : findMetadataFiles(root)) {
                    config.logger.trace("Reading metadata file %s", file);
                    final Element element = parser.parse(file.toFile()).getDocumentElement();
                    if ("entity".equals(element.getTagName())) {
                        entities.put(element.getAttribute("name"), element);
                    }
                }
            }
        }

        for (Element entity : entities.values()) {
            final NodeList properties = entity.getElementsByTagName("property");
            for (int i = 0; i < properties.getLength(); i++) {
                final Element property = (Element) properties.item(i);
                final String type = property.getAttribute("type");
                if (!isKnownType(type, entities)) {
                    final String message = String.format("Unknown type '%s' of property '%s' in entity '%s'",
                            type, property.getAttribute("name"), entity.getAttribute("name"));
                    config.logger.error("%s", null, message);
                    throw new IllegalArgumentException(message);
                }
            }
        }

        for (Map.Entry<String, Element> entity : entities.entrySet()) {
            final String name = entity.getKey();
            final Path owner = find(config.sourcePath, name, ".java", config.permanentOutputDir);
            if (owner != null) {
                config.logger.trace("Entity %s is left to source root %s", name, owner);
                continue;
            }
            final StringBuilder fields = new StringBuilder();
            final StringBuilder accessors = new StringBuilder();
            final StringBuilder constants = new StringBuilder();
            final NodeList properties = entity.getValue().getElementsByTagName("property");
            for (int i = 0; i < properties.getLength(); i++) {
                final Element property = (Element) properties.item(i);
                final String type = property.getAttribute("type");
                final String field = property.getAttribute("name");
                final String suffix = Character.toUpperCase(field.charAt(0)) + field.substring(1);
                fields.append(String.format("    private %s %s;%n", type, field));
                accessors.append(String.format("%n    public %1$s get%3$s() {%n        return %2$s;%n    }%n"
                        + "%n    public void set%3$s(%1$s %2$s) {%n        this.%2$s = %2$s;%n    }%n",
                        type, field, suffix));
                constants.append(String.format("    public static final String %s = \"%s\";%n",
                        field.replaceAll("([a-z0-9])([A-Z])", "$1_$2").toUpperCase(), field));
            }
            writeClass(config.permanentOutputDir, name, "", fields.append(accessors));
            if (config.includeExtensions) {
                writeClass(config.temporaryOutputDir, name + "Properties", "final ", constants);
            }
        }
    }

    private static List<Path> findMetadataFiles(final Path root) throws IOException {
        final List<Path> files = new ArrayList<Path>();
        if (Files.isDirectory(root)) {
            Files.walkFileTree(root, new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attributes) {
                    if (file.getFileName().toString().endsWith(".xml")) {
                        files.add(file);
                    }
                    return FileVisitResult.CONTINUE;
                }
            });
        }
        return files;
    }

    /**
     * A type with no package or under {@code java.} is taken as written; any other must be an
     * entity, a source file or a compiled class.
     */
    private boolean isKnownType(final String type, final Map<String, Element> entities) {
        return type.indexOf('.') < 0 || type.startsWith("java.") || entities.containsKey(type)
                || find(config.sourcePath, type, ".java", null) != null
                || find(config.classPath, type, ".class", null) != null;
    }

    /**
     * @return the first root, other than {@code skipped}, that holds the class's file
     */
    private static Path find(final List<Path> roots, final String className, final String extension,
                             final Path skipped) {
        for (Path root : roots) {
            if (!root.equals(skipped) && Files.exists(root.resolve(className.replace('.', '/') + extension))) {
                return root;
            }
        }
        return null;
    }

    private void writeClass(final Path dir, final String className, final String modifiers,
                            final CharSequence members) throws IOException {
        final int dot = className.lastIndexOf('.');
        final String source = (dot < 0 ? "" : "package " + className.substring(0, dot) + ";\n\n")
                + "public " + modifiers + "class " + className.substring(dot + 1) + " {\n" + members + "}\n";
        final Path file = dir.resolve(className.replace('.', '/') + ".java");
        Files.createDirectories(file.getParent());
        Files.write(file, source.getBytes(StandardCharsets.UTF_8));
        config.logger.info("Generated %s", file);
    }

    /**
     * Collects the modules, paths and options of one code generation run.
     */
    public static class Builder {

        private final List<Module> modules = new ArrayList<Module>();
        private final List<Path> sourcePath = new ArrayList<Path>();
        private final List<Path> classPath = new ArrayList<Path>();
        private Path permanentOutputDir;
        private Path temporaryOutputDir;
        private boolean includeExtensions;
        private Logger logger;

        public Builder withModule(Module module) {
            modules.add(module);
            return this;
        }

        public Builder withSourcePath(List<Path> roots) {
            sourcePath.addAll(roots);
            return this;
        }

        public Builder withClassPath(Path root) {
            classPath.add(root);
            return this;
        }

        public Builder withPermanentOutputDir(Path dir) {
            permanentOutputDir = dir;
            return this;
        }

        public Builder withTemporaryOutputDir(Path dir) {
            temporaryOutputDir = dir;
            return this;
        }

        public Builder withIncludeExtensions(boolean include) {
            includeExtensions = include;
            return this;
        }

        public Builder withLogger(Logger logger) {
            this.logger = logger;
            return this;
        }

        /**
         * Creates the permanent output directory.
         */
        public Codegen build() throws IOException {
            Files.createDirectories(permanentOutputDir);
            return new Codegen(this);
        }
    }
}
