/*
 * Checks AbstractResourceMapper against fixture files on the test classpath, through the
 * Spring-built ReportMapper and a test-only FileMapper. One application context is started before
 * all tests and closed after them. FileMapper takes its collaborators from that context, so it can
 * only be built after start. Tests steer tenant and environment by setting the system properties
 * tenant.name and env.type. ApplicationUtils reads these from Spring's Environment on each call,
 * and clearSettings removes them after every test.
 */
package com.af.v4.system.common.resource.mapper;

import com.af.v4.system.common.core.exception.ServiceException;
import com.af.v4.system.common.liuli.config.service.LiuLiConfigService;
import com.af.v4.system.common.liuli.utils.ApplicationUtils;
import com.af.v4.system.common.resource.enums.ResourceType;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import static org.junit.jupiter.api.Assertions.*;

class AbstractResourceMapperTest {
    private static AnnotationConfigApplicationContext context;
    private static ReportMapper reports;

    /**
     * A mapper as a caller would write one: its entries are in fileName, their sources under files/, and an alias
     * "x" may also be found as "x_default".
     */
    static class FileMapper extends AbstractResourceMapper<AbstractResourceMapper.CommonResource> {
        private final String fileName;

        FileMapper(String fileName) {
            super(context.getBean(ModuleMapper.class), context.getBean(ApplicationUtils.class),
                    context.getBean(LiuLiConfigService.class));
            this.fileName = fileName;
        }

        @Override
        public ResourceType getResType() {
            return ResourceType.REPORT;
        }

        @Override
        public String getFileName() {
            return this.fileName;
        }

        @Override
        public String getFolderName() {
            return "files";
        }

        @Override
        protected String[] getCandidateAliasList(String key) {
            // The exact alias is listed ahead of its _default form.
            return new String[]{key, key + "_default"};
        }

        @Override
        protected CommonResource buildResourceImpl(String moduleName, String key, Object resPath,
                                                   Map<String, Object> attrMap) {
            return new CommonResource(this, moduleName, key, resPath);
        }
    }

    /**
     * FileMapper is created by hand rather than by Spring, so this helper calls loadMap itself
     * before returning it.
     */
    private static FileMapper files() {
        FileMapper mapper = new FileMapper("files.xml");
        mapper.loadMap();
        return mapper;
    }

    @BeforeAll
    static void start() {
        context = new AnnotationConfigApplicationContext("com.af.v4.system.common");
        reports = context.getBean(ReportMapper.class);
    }

    @AfterAll
    static void stop() {
        context.close();
    }

    @AfterEach
    void clearSettings() {
        System.clearProperty("tenant.name");
        System.clearProperty("env.type");
    }

    @Test
    void loadsRootThenModulesInOrder() {
        // Keys keep load order, with root entries first and module entries after, as the test name
        // states. The tenant version of sales is held under the key sales@t1.
        assertEquals(List.of("overview", "sales", "summary", "sales@t1", "test_probe"),
                List.copyOf(reports.getAllMap().keySet()));
        AbstractResourceMapper.CommonResource overview = reports.getResource("overview");
        assertEquals("reports/overview.sql", overview.getPath());
        assertEquals("select count(*) from sales\n", overview.getSource());
    }

    @Test
    void secondDeclarationFailsLoading() {
        ServiceException e = assertThrows(ServiceException.class, () -> new FileMapper("dup.xml").loadMap());
        // A duplicate alias fails with code 506 and a message naming both source paths.
        assertEquals(506, e.getCode());
        assertTrue(e.getMessage().contains("files/first.sql") && e.getMessage().contains("files/second.sql"));
    }

    @Test
    void looksUpByAliasTenantFirst() {
        assertEquals(Map.of("alias", "sales", "path", "m1/reports/sales.sql", "moduleName", "m1", "resType", "report"),
                reports.getResource("sales").getJsonParams().toMap());
        // With tenant t1, sales resolves to the tenant copy. overview has no t1 copy, so it still
        // gives the root path.
        System.setProperty("tenant.name", "t1");
        assertEquals("tenants/t1/reports/sales.sql", reports.getResource("sales").getPath());
        assertEquals("reports/overview.sql", reports.getResource("overview").getPath());
        // A missing alias throws with code 400 by default. Passing false makes getResource return
        // null instead.
        ServiceException e = assertThrows(ServiceException.class, () -> reports.getResource("nothing"));
        assertEquals(400, e.getCode());
        assertNull(reports.getResource("nothing", false));
        assertFalse(reports.hasResource("nothing"));
        assertTrue(reports.hasResource("sales"));
    }

    @Test
    void configServiceResources() {
        // cloudReport is served from configuration: its path is the config name cloudData, and its
        // source is the text held there.
        AbstractResourceMapper.CommonResource cloud = reports.getResource("cloudReport");
        assertEquals("cloudData", cloud.getPath());
        assertEquals("m1", cloud.getModuleName());
        assertEquals("select month, sum(amount) from sales group by month", cloud.getSource());
        assertEquals("cloudData", reports.getResource("summary").getPath());

        FileMapper files = files();
        // FileMapper finds cloudReport as a file under files/, while ReportMapper takes it from
        // configuration. summary gives cloudData in both mappers.
        assertEquals("files/cloudReport.sql", files.getResource("cloudReport").getPath());
        assertEquals("cloudData", files.getResource("summary").getPath());
        assertEquals("files/chart.sql", files.getResource("chart").getPath());
    }

    @Test
    void readsSourceCachedOnlyInProd() throws Exception {
        FileMapper files = files();
        // The file is written beside the built files.xml so classpath reads find it. The folder is
        // created first because it may not exist.
        Path file = Path.of(getClass().getResource("/files.xml").toURI()).resolveSibling("files/live.sql");
        Files.createDirectories(file.getParent());
        try {
            // In PROD the first read is cached. Its CRLF comes back as LF, and the rewrite to
            // "three" stays unseen until clearCache empties the cache.
            System.setProperty("env.type", "PROD");
            Files.writeString(file, "one\r\ntwo");
            assertEquals("one\ntwo", files.getResource("live").getSource());
            Files.writeString(file, "three");
            assertEquals("one\ntwo", files.getResource("live").getSource());
            files.clearCache();
            assertEquals("three", files.getResource("live").getSource());

            // With env.type cleared, ApplicationUtils reports DEV, and each read reflects the file
            // as it is now.
            System.clearProperty("env.type");
            Files.writeString(file, "four");
            assertEquals("four", files.getResource("live").getSource());
        } finally {
            // The file is deleted in finally so live.sql does not linger for later tests or runs.
            Files.delete(file);
        }
    }

    @Test
    void binaryResourcesRefuseTextOperations() {
        // An anonymous subclass marks the resources as binary, and for binary resources getSource
        // and clearCache throw ServiceException.
        FileMapper binary = new FileMapper("files.xml") {
            @Override
            protected boolean isBinaryResource() {
                return true;
            }
        };
        binary.loadMap();
        assertThrows(ServiceException.class, () -> binary.getResource("live").getSource());
        assertThrows(ServiceException.class, binary::clearCache);
    }
}
