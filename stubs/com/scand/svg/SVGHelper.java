/*
 * Stand-in for com.scand.svg.SVGHelper (the SVG library the app was built with, not served by any
 * registry): hands on to AndroidSVG (com.caverock:androidsvg-aar) to render an SVG file into a
 * bitmap.
 */
package com.scand.svg;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.caverock.androidsvg.RenderOptions;
import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGParseException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class SVGHelper {

    private SVGHelper() {
    }

    /**
     * Starts loading an SVG without an Android context (files only).
     */
    public static SVGLoadData noContext() {
        return new SVGLoadData();
    }

    /**
     * One SVG being loaded: open, optionally set bounds, then render.
     */
    public static class SVGLoadData {

        private SVG svg;
        private boolean keepAspectRatio;
        private int requestWidth;
        private int requestHeight;

        public SVGLoadData open(File file) throws IOException {
            try (InputStream in = new FileInputStream(file)) {
                svg = SVG.getFromInputStream(in);
            } catch (SVGParseException e) {
                throw new IOException("Can't parse SVG file '" + file + "': " + e.getMessage(), e);
            }
            return this;
        }

        /**
         * Uses the SVG's own size (width/height or view box) to keep its aspect ratio inside the
         * requested bounds.
         */
        public SVGLoadData checkSVGSize() {
            keepAspectRatio = true;
            return this;
        }

        /**
         * Size of the bitmap to render; 0 means the SVG's own size.
         */
        public SVGLoadData setRequestBounds(int width, int height) {
            requestWidth = width;
            requestHeight = height;
            return this;
        }

        public Bitmap getBitmap() throws IOException {
            if (svg == null) {
                throw new IOException("No SVG opened");
            }
            float docWidth = svg.getDocumentWidth();
            float docHeight = svg.getDocumentHeight();
            if (svg.getDocumentViewBox() == null && docWidth > 0 && docHeight > 0) {
                // Without a view box the content would not scale to the bitmap.
                svg.setDocumentViewBox(0, 0, docWidth, docHeight);
            }
            if (docWidth <= 0 || docHeight <= 0) {
                if (svg.getDocumentViewBox() == null) {
                    throw new IOException("SVG has neither size nor view box");
                }
                docWidth = svg.getDocumentViewBox().width();
                docHeight = svg.getDocumentViewBox().height();
            }
            int width = requestWidth > 0 ? requestWidth : Math.round(docWidth);
            int height = requestHeight > 0 ? requestHeight : Math.round(docHeight);
            if (keepAspectRatio) {
                float scale = Math.min(width / docWidth, height / docHeight);
                width = Math.max(1, Math.round(docWidth * scale));
                height = Math.max(1, Math.round(docHeight * scale));
            }
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            svg.renderToCanvas(new Canvas(bitmap), new RenderOptions().viewPort(0, 0, width, height));
            return bitmap;
        }
    }
}
