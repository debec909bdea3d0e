/*
 * Stand-in for the entity codegen library, which no registry serves: one module's metadata.
 */
package com.elnovio.pl.metadata.codegen;

import java.nio.file.Path;
import java.util.List;

/**
 * The directories that hold one module's entity metadata files.
 */
public class Module {

    final List<Path> roots;

    public Module(List<Path> roots) {
        this.roots = roots;
    }
}
