package com.calvelio.osa.odata.commons.core.utils;

import com.calvelio.osa.commons.exceptions.OsaRuntimeException;
import com.calvelio.osa.commons.utils.StringUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.UUID;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class for retrieving cached instanceId representing current application run.
 * Useful for usecases where we need to differentiate between current and previous application runs
 * 
 */
public class InstanceIdUtil {

	/**
	 * private CTOR
	 */
	private InstanceIdUtil() {
		throw new IllegalStateException("Utility class");
	}

	/**
	 * Retrieves cached instanceId representing current application run
	 * 
	 * @param instanceHashCode current instanceHashCode to distinguish between different
	 * 		broker instances 
	 * @param workDirPath path for storing the .osaInstanceId file to
	 * @return instanceId
	 */
	public static String getInstanceId(final Integer instanceHashCode, final String workDirPath) {
		final Logger log = LoggerFactory.getLogger(InstanceIdUtil.class);

		String instanceId = null;

		try {
			// The path is joined to the file name with no separator added, so workDirPath needs a
			// trailing separator for the file to land inside that directory. The hash code in the
			// name gives each instance its own file.
			File instanceIdFile = new File(FilenameUtils.normalize(StringUtil.resolveSystemPath(workDirPath) + ".osaInstanceId_" + instanceHashCode));
			// An existing file is reused, so the id stays the same across restarts until the file
			// is deleted.
			if (instanceIdFile.exists()) {

				try (FileReader reader = new FileReader(instanceIdFile); BufferedReader breader = new BufferedReader(reader)) {
					// Only the first line is read; an empty file yields null.
					instanceId = breader.readLine();

					if (log.isDebugEnabled()) {
						log.debug("Read instanceId from filesystem: {}", instanceId);
					}
				}
			} else {
				// The result of mkdirs is not checked; if creation fails, the FileWriter below
				// fails with an IOException.
				instanceIdFile.getParentFile().mkdirs();

				try (FileWriter writer = new FileWriter(instanceIdFile); BufferedWriter bwriter = new BufferedWriter(writer)) {
					instanceId = UUID.randomUUID().toString();
					bwriter.write(instanceId);
					bwriter.newLine();

					if (log.isDebugEnabled()) {
						log.debug("Wrote new instanceId to filesystem: {}", instanceId);
					}
				}

			}

		} catch (IOException e) {
			throw new OsaRuntimeException(e);
		}

		return instanceId;
	}
}
