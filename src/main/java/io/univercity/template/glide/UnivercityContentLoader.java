/*
 * Lets Glide load images from models that carry the image as a Base64 string rather than a URL.
 * The factory hands Glide a new loader. Each fetcher decodes the model's content in memory and
 * wraps the bytes in a stream, while getId supplies the key Glide caches the result under.
 */
package io.univercity.template.glide;

import android.content.Context;
import android.util.Base64;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.GenericLoaderFactory;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.stream.StreamModelLoader;

import io.univercity.api.persist.HasBase64Content;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Locale;

public class UnivercityContentLoader implements StreamModelLoader<HasBase64Content> {

    @Override
    public DataFetcher<InputStream> getResourceFetcher(
            final HasBase64Content model, int width, int height) {

        return new DataFetcher<InputStream>() {

            private Thread decodingThread;

            @Override
            public InputStream loadData(Priority priority) throws Exception {

                decodingThread = Thread.currentThread();

                String base64Content = model.getContent();
                // The whole string is decoded at once. Malformed Base64 makes Base64.decode throw
                // IllegalArgumentException, which Glide receives as a failed load.
                return new ByteArrayInputStream(Base64.decode(base64Content, Base64.DEFAULT));
            }

            @Override
            public void cleanup() {

                decodingThread = null;
            }

            @Override
            public String getId() {

                // The class name plus the identifier forms the cache key; for example, a model
                // class Photo with identifier 7 gives "Photo:7". Two models with equal keys share
                // a cached image even if their content differs.
                return String.format(Locale.US, "%s:%s", model.getClass().getSimpleName(), model.getIdentifier());
            }

            @Override
            public void cancel() {
            }
        };
    }

    public static class Factory implements ModelLoaderFactory<HasBase64Content, InputStream> {

        @Override
        public ModelLoader<HasBase64Content, InputStream> build(Context context, GenericLoaderFactory factories) {

            return new UnivercityContentLoader();
        }

        @Override
        public void teardown() {

        }
    }
}
