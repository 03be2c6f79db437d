/*
 * Builds links for newly created entities: builder() starts from a fresh AddedLink, and
 * builder(instance) continues with an existing one.
 */
package com.calvelio.osa.odata.commons.core;

/**
 * Link of a newly created entity.
 */

public class AddedLink extends EntityLink {

    private static final long serialVersionUID = 54L;

    public static AddedLinkBuilder builder() {
        return builder(new AddedLink());
    }

    public static AddedLinkBuilder builder(AddedLink instance) {
        return new AddedLinkBuilder(instance);
    }

    public static class AddedLinkBuilder extends EntityLinkBuilder<AddedLinkBuilder> {

        private AddedLink instance;

        protected AddedLinkBuilder(AddedLink instance) {
            super(instance);
            this.instance = instance;
        }

        @Override
        public AddedLink build() {
            // Returns the same object that was passed in, so repeated build calls yield one shared
            // instance.
            return instance;
        }
    }
}
