/*
 * Parses a Java generic signature string and reports each part to a SignatureVisitor as it reads
 * it. accept handles class and method signatures: first any formal type parameters with their
 * class and interface bounds, then either parameter, return and exception types when a '('
 * follows, or a superclass and interfaces otherwise. acceptType parses one type signature. Both
 * send every type through the recursive parseType, which returns the offset just past the type it
 * consumed so the caller can continue from there.
 */
package com.newrelic.org.objectweb.asm.signature;

public class SignatureReader {
    private final String signatureValue;

    public SignatureReader(String signature) {
        this.signatureValue = signature;
    }

    public void accept(SignatureVisitor signatureVisitor) {
        char ch;
        String str = this.signatureValue;
        int length = str.length();
        int offset = 0;
        // A signature that begins with '<' declares formal type parameters, such as
        // <T:Ljava/lang/Object;>.
        if (str.charAt(0) == '<') {
            // Skip the '<' and the first character of the first formal type parameter name.
            offset = 2;
            do {
                // 58 is ':', which ends the parameter name, and the substring starts at offset - 1
                // to include the name character skipped above. For <T:Ljava/lang/Object;> offset
                // is 2, the colon is at 2, and the name is "T".
                int classBoundStart = str.indexOf(58, offset);
                signatureVisitor.visitFormalTypeParameter(str.substring(offset - 1, classBoundStart));
                offset = classBoundStart + 1;
                // The class bound may be empty, as in T::Ljava/lang/Comparable;, in which case the
                // next character is another ':' and only interface bounds follow.
                ch = str.charAt(offset);
                if (ch == 'L' || ch == '[' || ch == 'T') {
                    offset = parseType(str, offset, signatureVisitor.visitClassBound());
                }
                while (true) {
                    // Each further ':' starts an interface bound. The first other character read
                    // is either the '>' that ends the list or the first character of the next
                    // parameter name, which is why the next iteration starts with offset already
                    // past it.
                    ch = str.charAt(offset++);
                    if (ch != ':') {
                        break;
                    }
                    offset = parseType(str, offset, signatureVisitor.visitInterfaceBound());
                }
            } while (ch != '>');
        }
        // A '(' means a method signature, for example
        // (ILjava/lang/String;)V^Ljava/io/IOException;.
        if (str.charAt(offset) == '(') {
            offset++;
            while (str.charAt(offset) != ')') {
                offset = parseType(str, offset, signatureVisitor.visitParameterType());
            }
            // offset + 1 steps over the ')'.
            offset = parseType(str, offset + 1, signatureVisitor.visitReturnType());
            while (offset < length) {
                // Each exception type is preceded by a '^'.
                offset = parseType(str, offset + 1, signatureVisitor.visitExceptionType());
            }
            return;
        }
        // Otherwise this is a class signature: one superclass followed by any number of interfaces
        // up to the end of the string.
        offset = parseType(str, offset, signatureVisitor.visitSuperclass());
        while (offset < length) {
            offset = parseType(str, offset, signatureVisitor.visitInterface());
        }
    }

    public void acceptType(SignatureVisitor signatureVisitor) {
        parseType(this.signatureValue, 0, signatureVisitor);
    }

    /**
     * Parses one type starting at index i, reports it to the visitor and returns the index just
     * after it. Base types are single characters; 'L' class types, 'T' type variables and '['
     * arrays are handled below, and any other character throws IllegalArgumentException.
     */
    private static int parseType(String str, int i, SignatureVisitor signatureVisitor) {
        int offset = i + 1;
        char typeChar = str.charAt(i);
        if (!(typeChar == 'F' || typeChar == 'I' || typeChar == 'S' || typeChar == 'V' || typeChar == 'J' || typeChar == 'Z'
                || typeChar == 'B' || typeChar == 'C' || typeChar == 'D')) {
            if (typeChar == 'L') {
                // visited records that the current name segment was already reported when its type
                // arguments began. inner becomes true after a '.', so later segments are reported
                // as inner class types.
                boolean visited = false;
                boolean inner = false;
                while (true) {
                    int start = offset;
                    int next;
                    char ch;
                    while (true) {
                        next = offset + 1;
                        ch = str.charAt(offset);
                        if (ch == '.' || ch == ';') {
                            break;
                        }
                        // A '<' ends the name and starts the type arguments. '*' is an unbounded
                        // wildcard, '+' and '-' are bounded wildcards whose bound type follows,
                        // and anything else is an exact argument reported with '='.
                        if (ch == '<') {
                            String name = str.substring(start, offset);
                            if (inner) {
                                signatureVisitor.visitInnerClassType(name);
                            } else {
                                signatureVisitor.visitClassType(name);
                            }
                            offset = next;
                            while (true) {
                                char argument = str.charAt(offset);
                                if (argument == '>') {
                                    break;
                                }
                                if (argument == '*') {
                                    offset++;
                                    signatureVisitor.visitTypeArgument();
                                } else if (argument == '+' || argument == '-') {
                                    offset = parseType(str, offset + 1, signatureVisitor.visitTypeArgument(argument));
                                } else {
                                    offset = parseType(str, offset, signatureVisitor.visitTypeArgument('='));
                                }
                            }
                            // The loop resumes at the '>', which is stepped over like a name
                            // character, so the next '.' or ';' ends the segment without reporting
                            // the name twice.
                            visited = true;
                            continue;
                        }
                        offset = next;
                    }
                    if (!visited) {
                        String name = str.substring(start, offset);
                        if (inner) {
                            signatureVisitor.visitInnerClassType(name);
                        } else {
                            signatureVisitor.visitClassType(name);
                        }
                    }
                    // A ';' ends the whole class type. For Ljava/util/Map<TK;TV;>.Entry; the
                    // visitor sees visitClassType java/util/Map, two type arguments,
                    // visitInnerClassType Entry, then visitEnd.
                    if (ch == ';') {
                        signatureVisitor.visitEnd();
                        return next;
                    }
                    // A '.' starts the next inner class name.
                    visited = false;
                    inner = true;
                    offset = next;
                }
            } else if (typeChar == 'T') {
                // 59 is ';'; the variable name runs from after the 'T' up to that semicolon.
                int end = str.indexOf(59, offset);
                signatureVisitor.visitTypeVariable(str.substring(offset, end));
                return end + 1;
            } else if (typeChar == '[') {
                // Reports visitArrayType, then parses the element type with the visitor that call
                // returns.
                return parseType(str, offset, signatureVisitor.visitArrayType());
            } else {
                throw new IllegalArgumentException();
            }
        }
        signatureVisitor.visitBaseType(typeChar);
        return offset;
    }
}
