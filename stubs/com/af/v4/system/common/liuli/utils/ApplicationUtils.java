package com.af.v4.system.common.liuli.utils;

import com.af.v4.system.common.core.enums.EnvType;

import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

/**
 * Stand-in for the larger system's application settings: reads them from Spring's Environment.
 */
@Component
public class ApplicationUtils {
    private final Environment environment;

    public ApplicationUtils(Environment environment) {
        this.environment = environment;
    }

    public String getTenantName() {
        return this.environment.getProperty("tenant.name", "standard");
    }

    public EnvType getEnvType() {
        return EnvType.valueOf(this.environment.getProperty("env.type", EnvType.DEV.name()));
    }
}
