/*
 * Generates entity sources during generate-sources by resolving the current project's
 * compile-scope dependencies, reactor modules included, and feeding them to a Codegen builder.
 * Each reactor module adds its metadata directory, resource directories and compile source roots.
 * Each other artifact whose group id fully matches openJarGroupPattern is opened as a jar
 * filesystem and added as a class path root. Open jar filesystems live in a Guava LoadingCache
 * whose removal listener closes them. The cache is invalidated after the run, whether it succeeds
 * or fails, so every jar opened during the build is closed again.
 */
package com.elnovio.build.plugins.entity;

import com.google.common.base.Function;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.cache.RemovalListener;
import com.google.common.cache.RemovalNotification;
import com.google.common.collect.Lists;
import com.elnovio.pl.metadata.codegen.Codegen;
import com.elnovio.pl.metadata.codegen.Module;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.maven.execution.MavenSession;
import org.apache.maven.model.Resource;
import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.plugins.annotations.Component;
import org.apache.maven.plugins.annotations.LifecyclePhase;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;
import org.apache.maven.project.MavenProject;
import org.sonatype.aether.RepositorySystem;
import org.sonatype.aether.artifact.Artifact;
import org.sonatype.aether.collection.CollectRequest;
import org.sonatype.aether.graph.Dependency;
import org.sonatype.aether.repository.WorkspaceReader;
import org.sonatype.aether.resolution.ArtifactResult;
import org.sonatype.aether.resolution.DependencyRequest;
import org.sonatype.aether.resolution.DependencyResolutionException;
import org.sonatype.aether.resolution.DependencyResult;
import org.sonatype.aether.util.DefaultRepositorySystemSession;
import org.sonatype.aether.util.artifact.DefaultArtifact;

/**
 * Generate java classes based on metadata.
 */
@Mojo( name = "generate-entity-sources", 
       defaultPhase = LifecyclePhase.GENERATE_SOURCES, 
       requiresProject = true,
       threadSafe = true
)
public class CodegenMojo extends AbstractMojo {

    /**
     * When true, the MavenLogger passes codegen trace messages through to the Maven info log;
     * otherwise they are dropped.
     */
    @Parameter(property = "entity.codegen.trace")
    private boolean trace;

    /** Should generated extension properties file be compiled */
    @Parameter
    private boolean extensionGeneration;

    /** Directory where to store generated entity classes */
    @Parameter(defaultValue = "${project.build.sourceDirectory}")
    private File permanentOutputDirectory;

    /** Directory where to store generated extension source files */
    @Parameter(defaultValue = "${project.basedir}/generated")
    private File temporaryOutputDirectory;

    /** Maven session. Used to access currently building project */
    @Parameter( property = "session", required = true, readonly = true )
    private MavenSession mavenSession;

    /** Subdirectory of the project root that contains xml-files describing entities 
     * e.g '${project.basedir}/config' 
     * */
    @Parameter(defaultValue = "config")
    private String defaultMetadataPath;

    /** Regular pattern for matching jar artifact's group id, e.g. "^elnovio-.*$"
     *  The jar artifacts identified by this regexp will be added to the codegen classpath
     *  upon code generation.
     */
    @Parameter
    private String openJarGroupPattern;

    /**
     * Injected by Maven and used only in resolveDependencies to collect and resolve the dependency
     * graph.
     */
    @Component
    private RepositorySystem repositorySystem;

    /** {@inheritDoc} */
    @Override
    public void execute() throws MojoExecutionException,
                                 MojoFailureException
    {
        doExecute();
    }

    private void doExecute() throws MojoExecutionException {


    	// Registered before generation runs, so the compile phase also compiles whatever the
    	// generator writes into the temporary directory.
    	mavenSession.getCurrentProject()
    			.addCompileSourceRoot(temporaryOutputDirectory.getPath());

        ReactorWorkspaceReader workspace = new ReactorWorkspaceReader(mavenSession);
        MavenProject currentProject = mavenSession.getCurrentProject();
        // Describes the current project as a jar artifact so it can serve as the root of the
        // dependency request.
        final Artifact target =
                new DefaultArtifact(currentProject.getGroupId(),
                                    currentProject.getArtifactId(),
                                    "jar",
                                    currentProject.getVersion());

        // Resolution happens outside the try block below, so a resolution failure surfaces as the
        // RuntimeException from resolveDependencies rather than as a MojoExecutionException.
        DependencyResult result = resolveDependencies(workspace, target, "compile");
        final FilesystemCacheImpl cache = new FilesystemCacheImpl();
        // Each jar path is opened at most once while it stays cached; a repeated artifact reuses
        // the same FileSystem.
        final LoadingCache<Path, FileSystem> jars = CacheBuilder.newBuilder()
                .removalListener(cache)
                .build(cache);

        try {
            final Codegen codegen = setupCodegen(workspace, jars, result);
            codegen.run();
        } catch (Exception e) {
            throw new MojoExecutionException("Failed to run entity code generator. Reason: " + e.getMessage(), e);
        } finally {
            // Invalidation fires the removal listener for each cached entry, which closes the jar
            // filesystems after codegen has finished with them.
            jars.invalidateAll();
        }
    }

    private Codegen setupCodegen(ReactorWorkspaceReader workspace,
                                 LoadingCache<Path, FileSystem> jars,
                                 DependencyResult dependencyResult)
    {
        Codegen.Builder builder = Codegen.builder();
        // Without the parameter the fallback "^$" matches only an empty group id, so in practice
        // no dependency jar reaches the codegen class path.
        Pattern openJarGroupPattern;
        if (this.openJarGroupPattern != null) {
            getLog().debug(String.format("Found openJarGroupPattern param, value '%s'",this.openJarGroupPattern));
            openJarGroupPattern = Pattern.compile(this.openJarGroupPattern);
        } else {
            getLog().debug("Parameter openJarGroupPattern not set");
            openJarGroupPattern = Pattern.compile("^$");
        }


        for (ArtifactResult result : dependencyResult.getArtifactResults()) {
            Artifact artifact = result.getArtifact();
            // A non-null result means the artifact is built in this reactor, so its source tree is
            // read directly instead of a packaged jar.
            MavenProject reactorProject = workspace.findProject(artifact);

            if (reactorProject != null) {
                final Path basedir = reactorProject.getBasedir().toPath();
                ArrayList<Path> moduleRoots = new ArrayList<Path>();
                // The metadata subdirectory comes first in the module roots, followed by each
                // resource directory in the order the project declares them.
                moduleRoots.add(basedir.resolve(defaultMetadataPath));
                for (Resource res : reactorProject.getResources()) {
                    moduleRoots.add(Paths.get(res.getDirectory()));
                }
                builder.withModule(new Module(moduleRoots));
                builder.withSourcePath(getDirectoryNames(reactorProject.getCompileSourceRoots()));
                getLog().debug("Processed reactor module: " + basedir);

            } else {
                Matcher m = openJarGroupPattern.matcher(artifact.getGroupId());
                // matches() needs the whole group id to match, so a pattern such as "elnovio-"
                // alone would not match "elnovio-pl".
                if (m.matches()){
                    final Path jarPath = artifact.getFile().toPath();
                    final FileSystem jarFS = jars.getUnchecked(jarPath);
                    // The jar's root path serves as the class path entry, so classes are read from
                    // inside the archive without extracting it.
                    builder.withClassPath(jarFS.getPath("/"));
                }

            }
        }

        try {
            return builder
                    .withPermanentOutputDir(permanentOutputDirectory.toPath())
                    .withTemporaryOutputDir(temporaryOutputDirectory.toPath())
                    .withIncludeExtensions(extensionGeneration)
                    .withLogger(new MavenLogger(getLog(), trace))
                    .build();

        } catch (IOException e) {
            // Unchecked wrapping lets the exception reach the catch in doExecute, which reports it
            // as a MojoExecutionException.
            throw new RuntimeException("IOException happen when building codegen", e);
        }
    }

    private List<Path> getDirectoryNames(List<String> compileSourceRoots) {
        // Lists.transform returns a lazy view, so each string is converted to a Path only when the
        // list is read.
        return Lists.transform(compileSourceRoots, new Function<String, Path>() {
            @Override
            public Path apply(String path) {
                return Paths.get(path);
            }
        });
    }


    /**
     * Fetch all dependencies with given scope
     * @return definite list of Maven artifacts (including transitive dependencies)
     */
    private DependencyResult resolveDependencies(final WorkspaceReader workspace, final Artifact target, final String scope)
    {
        // A new session is built from Maven's repository session so the reactor workspace reader
        // can be set on it for this request only.
        DefaultRepositorySystemSession sess = new DefaultRepositorySystemSession(mavenSession.getRepositorySession());
        sess.setWorkspaceReader(workspace);

        // With the current project as the root dependency, the result lists the project itself
        // together with its transitive dependencies in this scope.
        final Dependency dependency = new Dependency(target, scope);

        final CollectRequest collectRequest = new CollectRequest(dependency,
                mavenSession.getCurrentProject().getRemoteProjectRepositories());

        try {
            // A null filter keeps every resolved artifact in the result.
            return repositorySystem.resolveDependencies(sess,
                    new DependencyRequest(collectRequest, null));
        } catch (DependencyResolutionException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Acting as both loader and removal listener keeps opening and closing of jar filesystems in
     * one place. As an inner class it can reach the mojo's getLog().
     */
    private class FilesystemCacheImpl
            extends CacheLoader<Path, FileSystem>
            implements RemovalListener<Path, FileSystem>
    {

        @Override
        public FileSystem load(final Path path) throws Exception
        {
            // Opens the jar at the given path as a zip filesystem; a null class loader leaves
            // provider lookup to the installed providers.
            return FileSystems.newFileSystem(path, null);
        }

        @Override
        public void onRemoval(final RemovalNotification<Path, FileSystem> notification)
        {
            try {
                final FileSystem fs = notification.getValue();
                // The value can be null for an entry that was collected before it was removed, so
                // it is checked before closing.
                if (fs != null) {
                    fs.close();
                }
            } catch (IOException e) {
                // A close failure is only logged, so one jar that fails to close does not stop the
                // others or fail the build.
                getLog().warn("Cannot close JAR filesystem: ", e);
            }
        }
    }

}
