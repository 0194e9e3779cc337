/*
 * Stand-in for the host platform: the assistant platform's vector collections, in memory. A collection
 * holds chunks with their vectors; a search gives the nearest chunks by cosine similarity.
 */
package kd.bos.gptas.api.vector;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class VectorCollectionHelper {
    private static final Map<String, Map<Long, Object[]>> COLLECTIONS = new ConcurrentHashMap<>();

    public static boolean exists(String collection) {
        return COLLECTIONS.containsKey(collection);
    }

    public static void drop(String collection) {
        COLLECTIONS.remove(collection);
    }

    /** Replaces the collection's content with the chunks and their vectors, keyed by knowledge id. */
    public static void replace(String collection, List<Chunk> chunks, List<float[]> vectors) {
        Map<Long, Object[]> entries = new ConcurrentHashMap<>();
        for (int i = 0; i < chunks.size(); i++) {
            entries.put(chunks.get(i).getKnowledgeId(), new Object[]{chunks.get(i), vectors.get(i)});
        }
        COLLECTIONS.put(collection, entries);
    }

    public static List<VectorResult> search(String collection, float[] vector, int topK) {
        List<Object[]> scored = new ArrayList<>();
        for (Object[] entry : COLLECTIONS.get(collection).values()) {
            scored.add(new Object[]{entry[0], cosine(vector, (float[]) entry[1])});
        }
        scored.sort(Comparator.comparingDouble(e -> -(double) e[1]));
        List<VectorResult> results = new ArrayList<>();
        for (int i = 0; i < scored.size() && i < topK; i++) {
            results.add(new VectorResult((Chunk) scored.get(i)[0], (double) scored.get(i)[1], i + 1));
        }
        return results;
    }

    private static double cosine(float[] a, float[] b) {
        double dot = 0;
        double na = 0;
        double nb = 0;
        for (int i = 0; i < a.length; i++) {
            dot += a[i] * b[i];
            na += a[i] * a[i];
            nb += b[i] * b[i];
        }
        return na == 0 || nb == 0 ? 0 : dot / Math.sqrt(na * nb);
    }
}
