/*
 * Stand-in for ML Kit's Text (ML Kit is not served here): blocks of lines, each with its box and
 * corner points, as TextRecognizer reads them from tesseract.
 */
package com.google.mlkit.vision.text;

import android.graphics.Point;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Unlike ML Kit, whose corner points follow possibly rotated text, every block and line here takes
 * its four corners straight from its axis-aligned box, clockwise from the top left.
 */
public class Text {

    private final List<TextBlock> textBlocks;

    Text(List<TextBlock> textBlocks) {
        this.textBlocks = textBlocks;
    }

    public String getText() {
        return textBlocks.stream().map(TextBlock::getText).collect(Collectors.joining("\n"));
    }

    public List<TextBlock> getTextBlocks() {
        return textBlocks;
    }

    public static class Line {

        private final String text;
        private final Rect boundingBox;

        Line(String text, Rect boundingBox) {
            this.text = text;
            this.boundingBox = boundingBox;
        }

        public String getText() {
            return text;
        }

        public Rect getBoundingBox() {
            return boundingBox;
        }

        public Point[] getCornerPoints() {
            return cornerPoints(boundingBox);
        }
    }

    public static class TextBlock {

        private final Rect boundingBox;
        private final List<Line> lines = new ArrayList<>();

        TextBlock(Rect boundingBox) {
            this.boundingBox = boundingBox;
        }

        public String getText() {
            return lines.stream().map(Line::getText).collect(Collectors.joining("\n"));
        }

        public Rect getBoundingBox() {
            return boundingBox;
        }

        public Point[] getCornerPoints() {
            return cornerPoints(boundingBox);
        }

        public List<Line> getLines() {
            return lines;
        }
    }

    /**
     * Clockwise from the top left corner.
     */
    private static Point[] cornerPoints(Rect box) {
        return new Point[]{new Point(box.left, box.top), new Point(box.right, box.top),
                new Point(box.right, box.bottom), new Point(box.left, box.bottom)};
    }
}
