package com.af.v4.system.common.liuli.config.service;

import com.af.v4.system.common.plugins.io.IOTools;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.springframework.stereotype.Component;

/**
 * Stand-in for the config-center client: a configuration is the classpath file liuli/&lt;name&gt;.json.
 */
@Component
public class LiuLiConfigService {
    public JSONObject get(String name) {
        JSONObject[] content = new JSONObject[1];
        IOTools.getStream("liuli/" + name + ".json", stream -> content[0] = new JSONObject(new JSONTokener(stream)));
        return content[0];
    }
}
