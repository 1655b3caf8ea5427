/*
 * Checks how the registered AppNameResolver derives an application's name and artifact from a
 * context path and a base directory. Maven pom.properties and the manifest supply artifact data,
 * and the context path supplies the name. The mandatory and root name settings override that name.
 */
package org.velriren.ee.commons.name;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.velriren.ee.commons.app.internal.ServiceRegistryImpl;
import org.velriren.ee.commons.app.services.AppNameResolver;
import org.velriren.ee.commons.app.services.AppResolvedInfo;
import org.velriren.ee.commons.config.ConfigProperty;
import org.velriren.ee.commons.function.AutoCloseable;

class DefaultAppNameResolverTest {

    /**
     * The resolver comes from a fresh service registry, so the test uses whatever implementation
     * that registry hands out for the interface.
     */
    private final AppNameResolver resolver = new ServiceRegistryImpl().getService(AppNameResolver.class);

    private static void write(Path file, String content) throws IOException {
        Files.createDirectories(file.getParent());
        Files.write(file, content.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void rootAppTakesTheArtifactOfItsPomProperties(@TempDir Path dir) throws IOException {
        // pom.properties sits at META-INF/maven/<group>/<artifact> under the base directory, and
        // its artifactId becomes the root app's name.
        write(dir.resolve("META-INF/maven/com.acme/shop/pom.properties"), "groupId=com.acme\nartifactId=shop\nversion=1.0\n");
        AppResolvedInfo info = resolver.resolveApp("/", dir.toString());
        assertEquals("shop", info.getName());
        assertEquals("com.acme", info.getArtifact().getGroupId());
        assertEquals("1.0", info.getArtifact().getVersion());
    }

    @Test
    void contextPathNamesTheAppAndMandatoryPairsRenameIt() {
        // With no base directory, the path "/shop/admin" becomes the name "shop_admin".
        assertEquals("shop_admin", resolver.resolveApp("/shop/admin", null).getName());
        // Pairs of context name and replacement are separated by ";", and "shop" has no pair, so
        // it keeps its derived name. The returned handle restores the previous value and is closed
        // in finally so that later tests see the old setting.
        AutoCloseable recover = ConfigProperty.MANDATORY_APP_NAME.setValueForRecover("other:x;shop_admin:fixed");
        try {
            assertEquals("fixed", resolver.resolveApp("/shop/admin", null).getName());
            assertEquals("shop", resolver.resolveApp("/shop", null).getName());
        } finally {
            recover.close();
        }
    }

    @Test
    void manifestGivesTheVersionAndConfiguredRootNameWins(@TempDir Path dir) throws IOException {
        write(dir.resolve("META-INF/MANIFEST.MF"), "Manifest-Version: 1.0\nImplementation-Version: 2.0\n\n");
        String root = new File(dir.toString()).getPath();
        // An empty context path also reads the manifest, whose Implementation-Version becomes the
        // artifact version.
        assertEquals("2.0", resolver.resolveApp("", root).getArtifact().getVersion());
        AutoCloseable recover = ConfigProperty.ROOT_APP_NAME.setValueForRecover("myroot");
        try {
            // The configured root name replaces the name derived for "/".
            assertEquals("myroot", resolver.resolveApp("/", root).getName());
        } finally {
            recover.close();
        }
    }
}
