/*
 * Supplies report settings to AbstractResourceMapper: resource type REPORT, entries in report.xml,
 * and a folder name of reports. The tests show sources resolved as reports/overview.sql or
 * m1/reports/sales.sql.
 */
package com.af.v4.system.common.resource.mapper;

import com.af.v4.system.common.liuli.config.service.LiuLiConfigService;
import com.af.v4.system.common.liuli.utils.ApplicationUtils;
import com.af.v4.system.common.resource.enums.ResourceType;

import java.util.Map;

import org.springframework.stereotype.Component;

/**
 * Report definitions: report.xml files, with their sources under reports/.
 */
@Component
public class ReportMapper extends AbstractResourceMapper<AbstractResourceMapper.CommonResource> {
    public ReportMapper(ModuleMapper moduleMapper, ApplicationUtils applicationUtils,
                        LiuLiConfigService liuLiConfigService) {
        // Spring injects the three collaborators, which are passed unchanged to the base class.
        super(moduleMapper, applicationUtils, liuLiConfigService);
    }

    @Override
    public ResourceType getResType() {
        return ResourceType.REPORT;
    }

    @Override
    public String getFileName() {
        return "report.xml";
    }

    @Override
    public String getFolderName() {
        return "reports";
    }

    @Override
    protected CommonResource buildResourceImpl(String moduleName, String key, Object resPath,
                                               Map<String, Object> attrMap) {
        // attrMap is not used, so extra attributes on an entry do not reach the built resource.
        return new CommonResource(this, moduleName, key, resPath);
    }
}
