/*
 * Stand-in for the host platform's query language (net.elsaza.pipes), which no registry serves: is
 * told the properties an expression reads.
 */
package net.elsaza.pipes;

public interface PropertyVisitor {
    PropertyVisitor newScope();

    PropertyVisitor anyProperty();

    PropertyVisitor property(Property<?> property);

    class Empty implements PropertyVisitor {
        @Override
        public PropertyVisitor newScope() {
            return this;
        }

        @Override
        public PropertyVisitor anyProperty() {
            return this;
        }

        @Override
        public PropertyVisitor property(Property<?> property) {
            return this;
        }
    }
}
