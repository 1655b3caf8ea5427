package com.prirarex.vulnchecker.collectors;

import com.prirarex.vulnchecker.beans.VulnerabilityCheckConfiguration;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import org.velriren.ee.commons.IOUtils;
import org.velriren.ee.commons.app.HdivLogReader;
import org.velriren.ee.commons.client.Vulnerabilities;
import org.velriren.ee.commons.client.Vulnerability;

/**
 * Implementacion de Collector que obtiene los vulnerabites desde un fichero local.
 */
public class LocalCollector extends HdivCollector {

	/**
	 * May be a directory to search, the log file itself, or null. When null, findAll returns an
	 * empty result.
	 */
	final File resourceFolder;

	public LocalCollector(VulnerabilityCheckConfiguration config, File resourceFolder) {
		super(config);
		this.resourceFolder = resourceFolder;
	}

	/**
	 * Busca el fichero de log del agente; si no existe, vuelca el contenido del workspace en la salida.
	 */
	private File findRecursively(File workspace, PrintStream out) {
		// If the search finds nothing, this falls back to the plain log name at the root, so the
		// returned file may not exist. The root listing is printed to help diagnose that case.
		File localAgentFile = findRecursively(workspace);
		if(localAgentFile==null) {
			localAgentFile = new File(workspace, "hdivAgentLog.hlg");
		}
		if(!localAgentFile.exists()) {
			out.println("No local file found " + localAgentFile.getAbsolutePath() + ". Was the execution correct??");
			out.println("Dump workspace root contents");
			File[] values = workspace.listFiles();
			if(values!=null) {
				for (File file : values) {
					out.println(file.getName() + " " + file.length());
				}
			}
			out.println("End dump");

		}
		return localAgentFile;
	}

	/**
	 * Depth-first search. In each directory the plain log wins over the gzipped one, then
	 * subdirectories are tried in listFiles order, which is unspecified. Returns null when nothing
	 * matches.
	 */
	private File findRecursively(File root){
		if(new File(root, "hdivAgentLog.hlg").exists()) {
			return new File(root, "hdivAgentLog.hlg");
		}
		if(new File(root, "hdivAgentLog.hlg.gz").exists()) {
			return new File(root, "hdivAgentLog.hlg.gz");
		}

		File[] dirs = root.listFiles(new FileFilter() {
			@Override
			public boolean accept(File pathname) {
				return pathname.isDirectory();
			}
		});


		if (dirs!=null) {
			for (File dir: dirs) {
				File found = findRecursively(dir);
				if (found!=null) {
					return found;
				}
			}
		}
		return null;
	}

	@Override
	public Vulnerabilities findAll(PrintStream out) {
		out.println("[Hdiv] - Processing local file...");
		out.println("[Hdiv] - Date from parameter " + config.getBuildInit());
		out.println("[Hdiv] - Date to parameter " + config.getBuildEnd());
		out.println("[Hdiv] - App version parameter " + config.getApplicationVersion());
		out.println("[Hdiv] - App name parameter " + Arrays.toString(config.getApplicationNames()));

		if (resourceFolder != null) {
			File localAgentFile = resourceFolder;
			if(resourceFolder.isDirectory()) {
				localAgentFile = findRecursively(resourceFolder, out);
			}
			if (localAgentFile.exists()) {
				out.println("Local file found " + localAgentFile.getAbsolutePath() + ".");

				// A gzipped log is expanded to a temp file first. With deleteFiles set, the .gz is
				// removed now and the temp copy after parsing.
				if(localAgentFile.getName().toLowerCase().endsWith(".gz")){
					File descompressed = decompressGzipFile(localAgentFile);
					if (descompressed == null) {
						return ERROR;
					}
					if (config.isDeleteFiles()) {
						localAgentFile.delete();
					}
					localAgentFile = descompressed;
				}
				Vulnerabilities v = parse(localAgentFile, out);
				if (config.isDeleteFiles()) {
					localAgentFile.delete();
				}
				// Keeps only the first vulnerability for each type plus hash key. Two entries with
				// equal type and hash leave just the earlier one.
				Set<String> previousHashes = new HashSet<String>() ;
				// make distinct
				for (Iterator<Vulnerability> iterator = v.getVulnerabilities().iterator(); iterator.hasNext(); ) {
					Vulnerability type = iterator.next();
					String key = type.getType() + type.getHash();
					if (previousHashes.contains(key)) {
						iterator.remove();
					}else {
						previousHashes.add(key);
					}
				}

				return v;
			}
		}

		return new Vulnerabilities();
	}

	/**
	 * Date and application filters run here, before duplicates are removed in findAll. On
	 * IOException the trace goes to out and the shared ERROR instance is returned.
	 */
	private Vulnerabilities parse(File file, PrintStream out){
		HdivLogReader reader = new HdivLogReader();
		try {
			Vulnerabilities v =   reader.parse(file);
			out.println("Vulnerabilities without filter by date and removing duplicates: " +  v.getVulnerabilities().size());
			out.println("Dependencies without filter by date and removing duplicates: " +  v.getDependencies().size());
			filter(v);
			return v;
		} catch (IOException e) {
			e.printStackTrace(out);
		}

		return ERROR;
	}

	private static File decompressGzipFile(File gzipFile){
		FileInputStream fis = null;
		GZIPInputStream gis = null;
		FileOutputStream fos = null;
		try {
			// The output is a new temp file. All three streams are closed quietly on every path.
			File newFile = File.createTempFile("hdiv","vulnerabilities");
			fis = new FileInputStream(gzipFile);
			gis = new GZIPInputStream(fis);
			fos = new FileOutputStream(newFile);
			byte[] buffer = new byte[1024];
			int len;
			while((len = gis.read(buffer)) != -1){
				fos.write(buffer, 0, len);
			}
			return newFile;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			IOUtils.closeQuietly(fis);
			IOUtils.closeQuietly(gis);
			IOUtils.closeQuietly(fos);
		}

	}
}
