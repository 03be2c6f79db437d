/*
 * Keeps cover entities in data.covers and their image bytes in data.coverStreams, both keyed by
 * cover id. The entity methods work on data.covers, and remove drops the bytes too. saveStream
 * creates or updates a cover, stores the bytes and stamps the length, content type and a fresh
 * tag. removeStream deletes only the bytes.
 */
package com.calvelio.osa.example.server;

import com.calvelio.osa.commons.exceptions.OsaRuntimeException;
import com.calvelio.osa.example.library.Cover;
import com.calvelio.osa.odata.commons.api.exception.NotFoundException;
import com.calvelio.osa.odata.commons.core.Delta;
import com.calvelio.osa.odata.commons.core.EntityCollection;
import com.calvelio.osa.odata.commons.core.MediaStreamContext;
import com.calvelio.osa.odata.commons.core.MediaStreamWrapper;
import com.calvelio.osa.odata.commons.core.annotations.MappedEntitySet;
import com.calvelio.osa.odata.commons.core.expression.CommonExpression;
import com.calvelio.osa.odata.commons.core.server.HeadersContext;
import com.calvelio.osa.odata.commons.core.server.QueryHolder;
import com.calvelio.osa.odata.commons.core.server.repository.ResourceRepository;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

/**
 * Covers, media entities: the image bytes are kept beside the entity.
 */
@MappedEntitySet(name = "Covers")
public class CoverRepository implements ResourceRepository<Cover, String> {

	private final LibraryData data;

	public CoverRepository(LibraryData data) {
		this.data = data;
	}

	@Override
	public EntityCollection<Cover> getAll(QueryHolder query) {
		return new EntityCollection<>(LibraryData.copies(data.covers.values()));
	}

	@Override
	public Cover getOne(QueryHolder query, String id) {
		return LibraryData.copy(data.covers.get(id));
	}

	@Override
	public long getCount(CommonExpression filter) {
		return data.covers.size();
	}

	@Override
	public void save(Cover cover) {
		cover.setId(LibraryData.newId(cover.getId()));
		data.covers.put(cover.getId(), LibraryData.copy(cover));
	}

	@Override
	public void remove(String id) {
		data.covers.remove(id);
		data.coverStreams.remove(id);
	}

	@Override
	public void patch(String id, Delta delta) {
		delta.copyChangedValuesTo(data.covers.get(id));
	}

	@Override
	public Cover update(String id, Delta delta) {
		patch(id, delta);
		return getOne(null, id);
	}

	@Override
	@Deprecated
	public void saveStream(Cover cover, InputStream stream) {
		// Forwards with the cover's id and a newly built HeadersContext instead of any request
		// headers.
		saveStream(cover.getId(), stream, new HeadersContext());
	}

	/** POST Covers (id null: a new cover) and PUT Covers('…')/$value. */
	@Override
	public MediaStreamContext saveStream(String id, InputStream stream, HeadersContext headers) {
		// A null id, or an id with no stored cover, leads to a new cover.
		Cover cover = id != null ? data.covers.get(id) : null;
		if (cover == null) {
			cover = new Cover();
			cover.setId(LibraryData.newId(id));
			// The object itself is stored, so the setters below update the stored entry; an
			// existing cover is likewise changed in place.
			data.covers.put(cover.getId(), cover);
		}
		try {
			byte[] content = stream.readAllBytes();
			data.coverStreams.put(cover.getId(), content);
			// The length comes from the byte array; for example, a 2048-byte image gives 2048.
			cover.setMediaContentLength((long) content.length);
		} catch (IOException e) {
			// The IOException is rethrown unchecked, and a cover created above stays in
			// data.covers without bytes.
			throw new OsaRuntimeException(e);
		}
		cover.setMediaContentType(headers.getContentType());
		cover.setMediaEntityTag("\"" + UUID.randomUUID() + "\"");
		return new MediaStreamContext(LibraryData.copy(cover), cover.getMediaContentType(), cover.getMediaEntityTag());
	}

	@Override
	public MediaStreamWrapper getStream(String id, HeadersContext headers) {
		Cover cover = data.covers.get(id);
		byte[] content = data.coverStreams.get(id);
		// Both the entity and its bytes must exist, so a cover after removeStream also lands here.
		if (cover == null || content == null) {
			throw new NotFoundException("Cover " + id + " has no image");
		}
		// A new stream is opened over the stored array on each call, so every read starts at byte
		// 0.
		return new MediaStreamWrapper(new ByteArrayInputStream(content), id, cover.getMediaContentType(), cover.getMediaEntityTag());
	}

	@Override
	public void removeStream(String id, HeadersContext headers) {
		data.coverStreams.remove(id);
	}

}
