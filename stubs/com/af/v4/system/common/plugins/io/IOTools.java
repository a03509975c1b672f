package com.af.v4.system.common.plugins.io;

import com.af.v4.system.common.core.exception.ServiceException;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;

/**
 * Stand-in for the larger system's IO plug-in: reads files from the classpath.
 */
public final class IOTools {
    private IOTools() {
    }

    /**
     * Hands the classpath file at path to the consumer and closes it; does nothing when there is none.
     */
    public static void getStream(String path, Consumer<InputStream> consumer) {
        try (InputStream stream = IOTools.class.getClassLoader().getResourceAsStream(path)) {
            if (stream != null) {
                consumer.accept(stream);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static String readText(String path) {
        String[] text = new String[1];
        getStream(path, stream -> {
            try {
                text[0] = new String(stream.readAllBytes(), StandardCharsets.UTF_8);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
        if (text[0] == null) {
            throw new ServiceException("文件[" + path + "]不存在");
        }
        return text[0];
    }
}
