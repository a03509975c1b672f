/*
 * Loads every resource of one type declared in XML files into an alias-keyed map at startup, then
 * answers lookups with tenant-specific and config-service overrides. After construction, loadMap
 * parses the root file and then each module's file, turning each matching element into a resource
 * through the subclass's buildResourceImpl and rejecting duplicate keys. getResource walks the
 * candidate aliases, trying a tenant-suffixed key first and then the local map or the config
 * service, in an order that depends on the mapper. CommonResource.getSource reads content back
 * through its mapper, using a static LRU cache per resource type in production.
 */
package com.af.v4.system.common.resource.mapper;

import cn.hutool.cache.Cache;
import cn.hutool.cache.CacheUtil;

import com.af.v4.system.common.core.enums.EnvType;
import com.af.v4.system.common.core.exception.ServiceException;
import com.af.v4.system.common.liuli.config.service.LiuLiConfigService;
import com.af.v4.system.common.liuli.utils.ApplicationUtils;
import com.af.v4.system.common.plugins.io.IOTools;
import com.af.v4.system.common.resource.enums.ResourceType;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.xml.sax.SAXException;

@Component
public abstract class AbstractResourceMapper<T extends AbstractResourceMapper.CommonResource> {
    public static final String TENANT_MODULE_NAME = "tenants";

    public static final String DEFAULT_CLOUD_DATA_PATH_VALUE = "cloudData";
    protected static final Logger LOGGER = LoggerFactory.getLogger(AbstractResourceMapper.class);

    /**
     * Computed once, when the class loads, by scanning the loading thread's stack; it is true only
     * if a frame from an org.junit class is present.
     */
    private static final boolean IS_JUNIT_TEST = isJUnitTest();

    /**
     * Static, so it is shared by every mapper subclass, with one cache per ResourceType. loadMap
     * must have run for a type before clearCache, putCache or getCache use it, since get returns
     * null otherwise.
     */
    private static final Map<ResourceType, Cache<String, String>> RES_CACHE = new HashMap<>();

    protected final LiuLiConfigService liuLiConfigService;
    protected final ApplicationUtils applicationUtils;
    private final ModuleMapper moduleMapper;
    protected Map<String, T> map;

    protected AbstractResourceMapper(ModuleMapper moduleMapper, ApplicationUtils applicationUtils,
                                     LiuLiConfigService liuLiConfigService) {
        this.moduleMapper = moduleMapper;
        this.applicationUtils = applicationUtils;
        this.liuLiConfigService = liuLiConfigService;
    }

    private static boolean isJUnitTest() {
        for (StackTraceElement element : Thread.currentThread().getStackTrace()) {
            if (element.getClassName().startsWith("org.junit.")) {
                return true;
            }
        }
        return false;
    }

    public abstract ResourceType getResType();

    public abstract String getFileName();

    public abstract String getFolderName();

    @PostConstruct
    protected void loadMap() {
        // The null guard makes loading happen once. The root file is loaded before the modules, so
        // a module that redeclares a root alias fails the duplicate check.
        if (map == null) {
            map = new LinkedHashMap<>(36);
            this.putMapByRoot();
            // Each module entry's "path" value is passed as the parent module name. A parse or
            // duplicate error in any module is rethrown and aborts loading, so the cache below is
            // never created.
            this.moduleMapper.getMap().forEach((k, v) -> {
                String path = v.get("path");
                try {
                    this.putMapByModule(k, path);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            RES_CACHE.put(getResType(), CacheUtil.newLRUCache(100));
        }
    }

    private void putMapByRoot() {
        this.putMapByModule(null, null);
    }

    /**
     * Example: with file "x.xml", (null, null) reads "x.xml", ("m", null) reads "m/x.xml", and
     * ("m", "tenants") reads "tenants/m/x.xml". Only direct children of the root whose tag equals
     * resType.getValue() become resources.
     */
    private void putMapByModule(String moduleName, String parentModuleName) {
        String fileName = getFileName();
        ResourceType resType = this.getResType();

        String filePath;
        if (parentModuleName == null) {
            if (moduleName == null) {
                filePath = fileName;
            } else {
                filePath = moduleName + "/" + fileName;
            }
        } else {
            filePath = parentModuleName + "/" + moduleName + "/" + fileName;
        }

        IOTools.getStream(filePath, stream -> {
            SAXReader reader = new SAXReader();
            Document document;
            try {
                // External general and parameter entities are turned off, so the parser does not
                // resolve entity references to outside content.
                reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                document = reader.read(stream);
            } catch (DocumentException | SAXException e) {
                throw new RuntimeException(e);
            }
            Element root = document.getRootElement();
            Iterator<Element> elements = root.elementIterator(resType.getValue());

            while (elements.hasNext()) {
                Element element = elements.next();
                this.addRes(element, moduleName, parentModuleName);
            }
        });
    }


    public final Map<String, T> getAllMap() {
        return this.map;
    }

    /**
     * 获取某个资源信息
     *
     * @param key                            资源短路径（别名）
     * @param isThrowExceptionOnResourceNotFound 当资源没找到的时候，是否抛出异常
     * @return 返回具体资源信息
     */
    public final T getResource(String key, Boolean isThrowExceptionOnResourceNotFound) {
        String[] candidateAlias = this.getCandidateAliasList(key);
        String tenantName = this.applicationUtils.getTenantName();
        // Any tenant other than "standard" and "standard_test" first looks for a tenant-scoped
        // key. For example, tenant "t1" and alias "a" look up "a@t1" before "a".
        boolean isTenant = !tenantName.equals("standard") && !tenantName.equals("standard_test");

        for (String alias : candidateAlias) {
            if (isTenant) {
                String aliasItem = alias + '@' + tenantName;
                if (this.map.containsKey(aliasItem)) {
                    return this.map.get(aliasItem);
                }
            }
            if (!(this instanceof ReportMapper)) {
                // Other mappers prefer their own entry, then the config-service one, and fall
                // through to the next candidate alias when neither exists.
                T res = this.map.containsKey(alias) ? this.map.get(alias) : this.buildResourceByLiuli(alias);
                if (res != null) {
                    return res;
                }
            } else {
                T res = this.buildResourceByLiuli(alias);
                if (res != null) {
                    return res;
                }
                if (this.map.containsKey(alias)) {
                    return this.map.get(alias);
                }
            }
        }

        // When no candidate matches, this either raises a 400 ServiceException naming the type and
        // key, or returns null.
        if (isThrowExceptionOnResourceNotFound) {
            throw new ServiceException(this.getResType() + "[" + key + "]未找到", 400);
        }
        return null;
    }

    private T buildResourceByLiuli(String alias) {
        JSONObject liuliContent = this.liuLiConfigService.get(alias);
        if (liuliContent != null) {
            JSONObject globalProp = liuliContent.getJSONObject("$globalProp");
            // A config-service resource takes its module from "$globalProp.module" (null if
            // absent) and its path is the "cloudData" marker, which getValueByResource uses to
            // read "source" from the config service instead of a file. It is built without the
            // duplicate-registration check of loading, as it may override a local entry.
            return this.buildResourceImpl(globalProp.optString("module", null),
                    alias,
                    AbstractResourceMapper.DEFAULT_CLOUD_DATA_PATH_VALUE, liuliContent.toMap());
        }
        return null;
    }

    /**
     * This overload throws when the resource is missing.
     */
    public final T getResource(String key) {
        return this.getResource(key, true);
    }

    /**
     * Uses the non-throwing lookup, so a missing resource yields false. A config-service hit also
     * counts.
     */
    public final boolean hasResource(String key) {
        return Optional.ofNullable(this.getResource(key, false)).isPresent();
    }

    /**
     * The default is just the key. Subclasses can override this to add fallback aliases, which are
     * tried in array order.
     */
    protected String[] getCandidateAliasList(String key) {
        return new String[]{key};
    }

    /**
     * Example: alias "a" in module "test_x" under JUnit becomes "test_a". Alias "a" in module "t1"
     * under parent "tenants" becomes "a@t1", which is the form getResource looks up for tenants.
     */
    private String getResRealKey(Element element, String moduleName, String parentModuleName) {
        if (moduleName == null) {
            moduleName = "";
        }
        // Every matching element must carry an alias attribute, because dom4j returns null for a
        // missing attribute.
        String key = element.attribute("alias").getValue();
        if (IS_JUNIT_TEST && moduleName.startsWith("test_")) {
            key = "test_" + key;
        }
        if (Objects.equals(parentModuleName, TENANT_MODULE_NAME)) {
            key = key + "@" + moduleName;
        }
        return key;
    }

    private void addRes(Element element, String moduleName, String parentModuleName) {
        String key = this.getResRealKey(element, moduleName, parentModuleName);
        // A subclass's getResPath may return null to skip an element. Otherwise every XML
        // attribute, including alias and path, is passed to the builder as a name-to-value map.
        Object resPath = this.getResPath(element, moduleName, parentModuleName);
        if (resPath != null) {
            Map<String, Object> attrMap = (Map) element.attributes()
                    .stream().collect(Collectors.toMap(Node::getName, Attribute::getValue));
            this.map.put(key, this.buildResource(moduleName, key, resPath, attrMap));
        }
    }


    private String getValueByResource(CommonResource resource) {
        if (this.isBinaryResource()) {
            throw new ServiceException("二进制资源类型[" + this.getResType() + "]不支持获取资源内容");
        }
        String source = null;
        String filePath = resource.getPath().toString();
        // The "cloudData" marker set by buildResourceByLiuli sends the read to the config
        // service's "source" field. That path bypasses the cache and rewriteSource.
        if (filePath.equals(AbstractResourceMapper.DEFAULT_CLOUD_DATA_PATH_VALUE)) {
            return this.liuLiConfigService.get(resource.getAlias()).getString("source");
        } else {
            // Only PROD caches file content, keyed by alias. Other environments reread the file on
            // every call, so edits show up at once.
            boolean isProd = this.applicationUtils.getEnvType() == EnvType.PROD;
            if (isProd) {
                source = this.getCache((T) resource);
            }
            if (source == null) {
                source = IOTools.readText(filePath);
                // 将\r\n转换为\n，因为可能源码有些被编辑器格式化为\r\n
                source = source.replace("\r\n", "\n");
                // Normalisation runs before rewriting, so subclasses only ever see \n line
                // endings.
                source = this.rewriteSource(source);
                if (isProd) {
                    this.putCache((T) resource, source);
                }
            }
        }
        return source;
    }

    /**
     * Every element must also carry a path attribute.
     */
    protected Object getResPath(Element element, String moduleName, String parentModuleName) {
        String path = element.attribute("path").getValue();
        String folderName = this.getFolderName();

        // With no parent, module "m", folder "f" and path "p.xml" give "m/f/p.xml"; a parent
        // "tenants" gives "tenants/m/f/p.xml". For the root file moduleName is null, giving
        // "f/p.xml".
        return (parentModuleName == null ? (moduleName == null ? "" : moduleName + "/") + folderName + "/"
                : parentModuleName + "/" + moduleName + "/" + folderName + "/") + path;
    }

    /**
     * The resource is built before the check so that the error message can show the module and
     * path of both the existing and the new registration. The 506 error aborts loadMap.
     */
    private T buildResource(String moduleName, String key, Object resPath, Map<String, Object> attrMap) {
        T resource = this.buildResourceImpl(moduleName, key, resPath, attrMap);
        if (this.map.containsKey(key)) {
            T existing = this.map.get(key);
            // 存在重复注册，抛出异常
            throw new ServiceException(this.getResType() + "资源[" + key + "]重复注册：已存在资源：模块["
                    + existing.getModuleName() + "],路径[" + existing.getPath() + "];"
                    + "待注册资源：模块[" + resource.getModuleName()
                    + "],路径[" + resource.getPath() + "];", 506);
        }
        return resource;
    }

    protected abstract T buildResourceImpl(String moduleName, String key, Object resPath, Map<String, Object> attrMap);

    /**
     * Hook for subclasses to transform file text after line-ending normalisation and before
     * caching. By default the text is returned unchanged.
     */
    protected String rewriteSource(String source) {
        if (this.isBinaryResource()) {
            throw new ServiceException("二进制资源类型[" + this.getResType() + "]不支持重写源");
        }
        return source;
    }

    /**
     * Empties the content cache for this resource type. Later production reads then go back to the
     * files.
     */
    public void clearCache() {
        if (this.isBinaryResource()) {
            throw new ServiceException("二进制资源类型[" + this.getResType() + "]不支持清空缓存");
        }
        RES_CACHE.get(this.getResType()).clear();
    }

    private void putCache(T resource, String source) {
        if (this.isBinaryResource()) {
            throw new ServiceException("二进制资源类型[" + this.getResType() + "]不支持更新缓存");
        }
        RES_CACHE.get(this.getResType()).put(resource.getAlias(), source);
    }

    private String getCache(T resource) {
        if (this.isBinaryResource()) {
            throw new ServiceException("二进制资源类型[" + this.getResType() + "]不支持获取缓存");
        }
        return RES_CACHE.get(this.getResType()).get(resource.getAlias());
    }

    /**
     * Subclasses return true for binary types. That makes content reading, source rewriting and
     * every cache operation throw a ServiceException.
     */
    protected boolean isBinaryResource() {
        return false;
    }

    /**
     * True by default. Subclasses can override this to report that their resources do not support
     * compilation.
     */
    public boolean isSupportCompile() {
        return true;
    }

    public interface MobileResourceSupport {
        boolean isMobile();
    }

    public interface DataSourceResourceSupport {
        String getDataSource();
    }

    /**
     * Holds the identity of one resource plus a back-reference to the mapper that built it, so
     * getSource can route through that mapper's environment, cache and rewrite rules. The
     * constructor is package-private, so subclasses must live in this package.
     */
    public static class CommonResource {
        private final AbstractResourceMapper<?> mapper;
        private final String moduleName;
        private final String alias;
        private final Object path;

        CommonResource(AbstractResourceMapper<? extends CommonResource> mapper, String moduleName, String alias, Object path) {
            this.mapper = mapper;
            this.moduleName = moduleName;
            this.alias = alias;
            this.path = path;
        }

        public String getAlias() {
            return this.alias;
        }

        public Object getPath() {
            return this.path;
        }

        public String getModuleName() {
            return this.moduleName;
        }

        /**
         * Builds a fresh JSONObject on each call, adding the mapper's resource type value
         * alongside alias, path and module name.
         */
        public JSONObject getJsonParams() {
            return new JSONObject()
                    .put("alias", this.getAlias())
                    .put("path", this.getPath())
                    .put("moduleName", this.getModuleName())
                    .put("resType", this.mapper.getResType().getValue());
        }

        /**
         * For binary mappers this throws a ServiceException, because getValueByResource rejects
         * binary types.
         */
        public String getSource() {
            return this.mapper.getValueByResource(this);
        }
    }
}
