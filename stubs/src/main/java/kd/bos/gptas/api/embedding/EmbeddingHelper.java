/*
 * Stand-in for the host platform: the assistant platform's embedding of text with a model (a record of
 * gai_embeddingmodel). The vector is computed from the text itself: its words and characters, hashed
 * into a fixed number of dimensions, so texts sharing words or characters come closer.
 */
package kd.bos.gptas.api.embedding;

import kd.bos.host.Store;

public class EmbeddingHelper {
    private static final int DIMENSIONS = 512;

    public static float[] embed(long modelId, String text) {
        if (Store.get("gai_embeddingmodel", modelId) == null) {
            throw new IllegalArgumentException("no embedding model " + modelId);
        }
        float[] vector = new float[DIMENSIONS];
        String lower = text.toLowerCase();
        for (String word : lower.split("[^\\p{L}\\p{N}]+")) {
            if (!word.isEmpty()) {
                vector[Math.floorMod(word.hashCode(), DIMENSIONS)] += 2;
            }
        }
        lower.codePoints().filter(Character::isLetterOrDigit)
                .forEach(c -> vector[Math.floorMod(Integer.hashCode(c) * 31 + 7, DIMENSIONS)] += 1);
        return vector;
    }
}
