/*
 * Forwards read, single-item and count calls to a repository, narrowing the query to a subtype
 * class when a cast type name is given. A null cast uses the repository's default type; otherwise
 * the name is turned into a class by Utils.findMappedClass.
 */
package com.calvelio.osa.olingo.core.utils;

import com.calvelio.osa.odata.commons.core.EntityCollection;
import com.calvelio.osa.odata.commons.core.expression.CommonExpression;
import com.calvelio.osa.odata.commons.core.server.QueryHolder;
import com.calvelio.osa.odata.commons.core.server.repository.Repository;
import com.calvelio.osa.odata.commons.core.utils.Utils;

public class RepositoryHelper {

  public static <T, O> EntityCollection<T> getAll(Repository<T, O> repository,
          String cast, QueryHolder queryHolder) throws Exception {
    if (cast == null) {
      return repository.getAll(queryHolder);
    } else {
      return repository.getAll(Utils.findMappedClass(cast), queryHolder);
    }
  }

  public static <T, O> T getOne(Repository<T, O> repository, String cast, QueryHolder queryHolder, O id) throws Exception {
    if (cast == null) {
      // The result is cast unchecked to T, so a mismatched cast type only fails where the caller
      // uses the value.
      return (T) repository.getOne(queryHolder, id);
    } else {
      return (T) repository.getOne(Utils.findMappedClass(cast), queryHolder, id);
    }
  }

  /**
   * Only the filter is passed here, not a full QueryHolder, so paging and ordering play no part in
   * the count.
   */
  public static <T, O> long getCount(Repository<T, O> repository, String cast, CommonExpression filter) throws Exception {
    if (cast == null) {
      return repository.getCount(filter);
    } else {
      return repository.getCount(Utils.findMappedClass(cast), filter);
    }
  }
}
