package com.elnovio.build.plugins.entity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.maven.execution.MavenSession;
import org.apache.maven.project.MavenProject;
import org.sonatype.aether.artifact.Artifact;
import org.sonatype.aether.repository.WorkspaceReader;
import org.sonatype.aether.repository.WorkspaceRepository;

/**
 * Resolves the artifacts of the session's reactor projects to their files, so that modules
 * are found in the reactor before any of them is packaged.
 */
public class ReactorWorkspaceReader implements WorkspaceReader {

    private final WorkspaceRepository repository = new WorkspaceRepository("reactor");

    private final List<MavenProject> projects;

    public ReactorWorkspaceReader(MavenSession session) {
        this.projects = session.getProjects();
    }

    @Override
    public WorkspaceRepository getRepository() {
        return repository;
    }

    /**
     * @return the pom file for a pom, else the built artifact file or, before packaging, the
     *         build output directory; null when no reactor project has these coordinates
     */
    @Override
    public File findArtifact(Artifact artifact) {
        final MavenProject project = findProject(artifact);
        if (project == null) {
            return null;
        }
        if ("pom".equals(artifact.getExtension())) {
            return project.getFile();
        }
        final File built = project.getArtifact().getFile();
        return built != null ? built : new File(project.getBuild().getOutputDirectory());
    }

    @Override
    public List<String> findVersions(Artifact artifact) {
        final List<String> versions = new ArrayList<String>();
        for (MavenProject project : projects) {
            if (project.getGroupId().equals(artifact.getGroupId())
                    && project.getArtifactId().equals(artifact.getArtifactId())) {
                versions.add(project.getVersion());
            }
        }
        return versions;
    }

    /**
     * @return the reactor project with the artifact's group id, artifact id and base version,
     *         or null
     */
    public MavenProject findProject(Artifact artifact) {
        for (MavenProject project : projects) {
            if (project.getGroupId().equals(artifact.getGroupId())
                    && project.getArtifactId().equals(artifact.getArtifactId())
                    && project.getVersion().equals(artifact.getBaseVersion())) {
                return project;
            }
        }
        return null;
    }
}
