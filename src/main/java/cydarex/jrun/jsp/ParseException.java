package cydarex.jrun.jsp;

/** This exception is thrown when parse errors are encountered.
  *
  * You can modify this class to customize your error reporting
  * mechanisms so long as you retain the public fields.
  */

public class ParseException extends Exception {


  /** Calling this constructor generates
    * a new object of this type with the fields "currentToken",
    * "expectedTokenSequences", and "tokenImage" set.  The boolean
    * flag "specialConstructor" is also set to true to indicate that
    * this constructor was used to create this object.
    * This constructor calls its super class with the empty string
    * to force the "toString" method of parent class "Throwable" to
    * print the error message in the form:
    *     ParseException: <result of getMessage>
    */
  public ParseException(Token currentTokenVal,
                        int[][] expectedTokenSequencesVal,
                        String[] tokenImageVal
                       )
  {
    // Passing "" rather than null is what keeps the "ParseException: " prefix in toString even
    // though getMessage is overridden.
    super("");
    specialConstructor = true;
    currentToken = currentTokenVal;
    expectedTokenSequences = expectedTokenSequencesVal;
    tokenImage = tokenImageVal;
  }

  /**
   * Constructing the exception in this
   * manner makes the exception behave in the normal way - i.e., as
   * documented in the class "Throwable".  The fields "currentToken",
   * "expectedTokenSequences", and "tokenImage" do not contain
   * relevant information.
   */

  public ParseException() {
    specialConstructor = false;
  }

  public ParseException(String message) {
    super(message);
    specialConstructor = false;
  }

  /**
    * This variable determines which constructor was used to create
    * this object and thereby affects the semantics of the
    * "getMessage" method (see below).
    */
  protected boolean specialConstructor;

  /** This is the last token that has been consumed successfully.  If this
    * object has been created due to a parse error, the token following
    * this token will (therefore) be the first error token.
    */
  public Token currentToken;

  /** Each entry in this array is an array* of integers.  Each array* of
    * integers represents a sequence of tokens (by their ordinal
    * values) that is expected at this point of the parse.
    */
  public int[][] expectedTokenSequences;

  /** This is a reference to the "tokenImage" array* of the generated
    * parser within which the parse error occurred.
    */
  public String[] tokenImage;

  /**
   * The end of line string for this machine.
   */
  protected String eol = System.getProperty("line.separator", "\n");

  /** It uses "currentToken" and "expectedTokenSequences" to generate a parse
    * error message and returns it.
    */
  @Override
  public String getMessage() {
    // Only the three-argument constructor fills the token fields. The other two constructors
    // report their plain message.
    if (!specialConstructor) {
      return super.getMessage();
    }
    String expected = "";
    // maxSize ends as the length of the longest expected sequence. That many tokens after
    // currentToken are echoed in the "Encountered" text.
    int maxSize = 0;
    for (int i = 0; i < expectedTokenSequences.length; i++) {
      if (maxSize < expectedTokenSequences[i].length) {
        maxSize = expectedTokenSequences[i].length;
      }
      for (int j = 0; j < expectedTokenSequences[i].length; j++) {
        expected += tokenImage[expectedTokenSequences[i][j]] + " ";
      }
      // Token kind 0 is end of input. A sequence that does not end with it may go on, so "..."
      // marks it as a prefix.
      if (expectedTokenSequences[i][expectedTokenSequences[i].length - 1] != 0) {
        expected += "...";
      }
      expected += eol + "    ";
    }
    String retval = "Encountered \"";
    // currentToken is the last token consumed successfully, so the offending text and its line and
    // column come from its successor.
    Token tok = currentToken.next;
    for (int i = 0; i < maxSize; i++) {
      if (i != 0) {
        retval += " ";
      }
      // At end of input, its image is printed once and no further tokens are followed.
      if (tok.kind == 0) {
        retval += tokenImage[0];
        break;
      }
      retval += add_escapes(tok.image);
      tok = tok.next;
    }
    retval += "\" at line " + currentToken.next.beginLine + ", column " + currentToken.next.beginColumn;
    retval += "." + eol;
    if (expectedTokenSequences.length == 1) {
      retval += "Was expecting:" + eol + "    ";
    } else {
      retval += "Was expecting one of:" + eol + "    ";
    }
    retval += expected;
    return retval;
  }

  /**
   * Used to convert raw characters to their escaped version
   * when these raw version cannot be used as part of an ASCII
   * string literal.
   */
  protected String add_escapes(String str) {
    StringBuffer retval = new StringBuffer();
    for (int i = 0; i < str.length(); i++)
    switch (str.charAt(i))
    {
      // NUL characters are dropped, not escaped.
      case 0:
        break;
      case '\n':
        retval.append("\\n");
        break;
      case '\t':
        retval.append("\\t");
        break;
      case '"':
        retval.append("\\\"");
        break;
      case '\\':
        retval.append("\\\\");
        break;
      case '\r':
        retval.append("\\r");
        break;
      case '\f':
        retval.append("\\f");
        break;
      case '\b':
        retval.append("\\b");
        break;
      case '\'':
        retval.append("\\\'");
        break;
      default:
        char ch = 0;
        if ((ch = str.charAt(i)) < 0x20 || ch > 0x7e) {
          String s = "0000" + Integer.toString(ch, 16);
          retval.append("\\u" + s.substring(s.length() - 4, s.length()));
        } else {
          retval.append(ch);
        }
    }
    return retval.toString();
  }

}
