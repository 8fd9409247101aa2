package com.torrolio.core.layout.text;

import com.torrolio.core.layout.Box;
import com.torrolio.core.layout.HorizontalAlign;

/**
 * Box holding the words placed in it. It stays a gap until wrapText places text.
 */
public class TextItem extends Box {

    private String text = null;
    private float left = 0.0f;
    private float top = 0.0f;

    TextItem(Box b) {
        super (b);
    }

    public String getText() {
        return this.text;
    }

    public int getRoundedLeft() {
        return Math.round(this.left);
    }

    public int getRoundedTop() {
        return Math.round(this.top);
    }

    @Override
    public boolean isGap() {
        return (this.text == null);
    }

    /**
     * Keeps the text anchor in step with the box position.
     */
    @Override
    public void move(float Vx, float Vy) {
        super.move(Vx, Vy);
        left += Vx;
        top += Vy;
    }

    /**
     * 
     * <p>
     * Wraps the provided 'text' to the Box that this TextItem represents
     * 
     * <p>
     * The given 'f' serves to handle the text measurement for pixel-accurate layout.
     * 
     * <p>
     * After laying out the text, the leftover unused text is returned, or null
     * is returned when all of the text was placed in the box.
     */
    String wrapText(String text, TextMetrics f) {

        boolean success = false;
        String toReturn = null;
        
        float maxWidth = super.getWidth();
        // Whitespace runs collapse to single spaces in both the placed text and the leftover.
        // Leading whitespace yields an empty first word.
        String[] words = text.split("\\s+");
        String currentText = "";

        // Tries the longest word prefix first and drops one word at a time until it fits. If "one
        // two three" is too wide but "one two" fits, "three" is returned.
        for (int currentWordIndex = (words.length - 1); currentWordIndex >= 0; currentWordIndex--) {

            currentText = "";

            for (int i = 0; i < currentWordIndex; i++) {
                currentText += words[i] + " ";
            }
            currentText += words[currentWordIndex];

            float stringWidth = f.getWidth(currentText);

            if (stringWidth <= maxWidth) {
                this.text = currentText;
                success = true;
                this.left = super.getPosition().getX();
                // The text anchor's y sits half a font height below the box's vertical center.
                this.top = super.getCenterY() + f.getHeight() / 2;

                // Unused width goes before the text: all of it for RIGHT, half for CENTER, none
                // for LEFT.
                float xGap = maxWidth - stringWidth;

                if (super.getAlignment() == HorizontalAlign.RIGHT) {
                    this.left = xGap + this.left;
                } else if (super.getAlignment() == HorizontalAlign.CENTER) {
                    this.left = (xGap / 2) + this.left;
                }

                // Only a partial fit leaves a remainder; a full fit returns null.
                if (currentWordIndex < words.length - 1) {
                    currentText = "";

                    for (int j = currentWordIndex + 1; j < words.length - 1; j++) {
                        currentText += words[j] + " ";
                    }
                    
                    toReturn = currentText + words[words.length - 1];
                }
                break;
            }
        }

        // If not even the first word fits, nothing is placed, the box stays a gap, and the whole
        // input is returned.
        if (success == false) {
            toReturn = text;
        }
        
        return toReturn;
    }
}
