/*
 * Stand-in for Fiji's Graph_Cut plug-in, which no registry serves here; in Fiji the real plug-in is
 * installed, and this class is built beside ZalteTra but not packed into its jar. It holds only what
 * WekaGCSegmenter calls, and does the real work: a binary minimum cut over the first slice of the
 * image, an islet probability in 0..1, whose maximum flow JGraphT computes. A pixel left on the
 * islet side costs dataWeight * (1 - p), one on the background side dataWeight * p, both counted in
 * 8-bit grey levels (p * 255); two 4-neighbours with different labels cost pottsWeight. The edge
 * image, and so edgeWeight, is not used: WekaGCSegmenter hands in none.
 */
package graphcut;

import ij.ImagePlus;
import ij.process.ByteProcessor;
import ij.process.ImageProcessor;

import net.imglib2.type.numeric.RealType;

import org.jgrapht.Graph;
import org.jgrapht.alg.flow.PushRelabelMFImpl;
import org.jgrapht.graph.DefaultWeightedEdge;
import org.jgrapht.graph.SimpleDirectedWeightedGraph;

public class Graph_Cut<T extends RealType<T>> {

	private static void link(Graph<Integer, DefaultWeightedEdge> graph, int from, int to, double capacity) {
		graph.setEdgeWeight(graph.addEdge(from, to), capacity);
	}

	/**
	 * @return an 8-bit image of the same size and title: 255 for islet pixels, 0 for the rest
	 */
	public ImagePlus processSingleChannelImage(ImagePlus img, ImagePlus edge, float dataWeight,
			float pottsWeight, float edgeWeight) {
		ImageProcessor probability = img.getStack().getProcessor(1);
		int w = probability.getWidth(), n = w * probability.getHeight(), source = n, sink = n + 1;
		Graph<Integer, DefaultWeightedEdge> graph = new SimpleDirectedWeightedGraph<>(DefaultWeightedEdge.class);
		for (int v = 0; v < n + 2; v++)
			graph.addVertex(v);
		for (int i = 0; i < n; i++) {
			double p = Math.min(Math.max(probability.getf(i), 0), 1);
			link(graph, source, i, dataWeight * 255 * p);
			link(graph, i, sink, dataWeight * 255 * (1 - p));
			for (int j : new int[] { (i % w < w - 1) ? i + 1 : -1, i + w }) {
				if (j >= 0 && j < n) {
					link(graph, i, j, pottsWeight);
					link(graph, j, i, pottsWeight);
				}
			}
		}
		PushRelabelMFImpl<Integer, DefaultWeightedEdge> cut = new PushRelabelMFImpl<>(graph);
		cut.calculateMinCut(source, sink);
		ByteProcessor result = new ByteProcessor(w, n / w);
		for (int v : cut.getSourcePartition())
			if (v < n)
				result.set(v, 255);
		return new ImagePlus(img.getTitle(), result);
	}
}
