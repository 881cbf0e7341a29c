package gartetec.jdbc.sqlserverbase;

/**
 * Splits an SQL text into tokens. Types: 4 quoted identifier (its text is the name without quotes),
 * 5 '.', 6 end of text, 7 '=', 8 '?', 9 word, 14 string literal, 15 ';', 16 number, 17 blanks or a
 * comment, 0 any other character.
 */
public class SqlTokenizer {
    private String sql;
    private int pos;
    private char literalQuote;
    private char identifierQuote;

    public void reset(String sql, char literalQuote, char identifierQuote) {
        this.sql = sql;
        this.pos = 0;
        this.literalQuote = literalQuote;
        this.identifierQuote = identifierQuote;
    }

    public SqlToken next() {
        SqlToken token = new SqlToken();
        int start = pos;
        if (pos >= sql.length()) {
            token.type = 6;
            token.text = "";
            return token;
        }
        char c = sql.charAt(pos++);
        if (Character.isWhitespace(c)) {
            while (pos < sql.length() && Character.isWhitespace(sql.charAt(pos)))
                pos++;
            token.type = 17;
        }
        else if (c == '-' && sql.startsWith("-", pos)) {
            pos = sql.indexOf('\n', pos);
            pos = (pos == -1) ? sql.length() : pos + 1;
            token.type = 17;
        }
        else if (c == '/' && sql.startsWith("*", pos)) {
            pos = sql.indexOf("*/", pos + 1);
            pos = (pos == -1) ? sql.length() : pos + 2;
            token.type = 17;
        }
        else if (c == literalQuote || c == identifierQuote || c == '[') {
            char close = (c == '[') ? ']' : c;
            // a doubled closing quote stands for itself
            while (pos < sql.length() && (sql.charAt(pos) != close || sql.startsWith("" + close + close, pos)))
                pos += (sql.charAt(pos) == close) ? 2 : 1;
            int end = pos;
            pos = Math.min(pos + 1, sql.length());
            token.type = (c == literalQuote) ? 14 : 4;
            // a quoted identifier's text is the name without its quotes
            if (token.type == 4)
                token.text = sql.substring(start + 1, end).replace("" + close + close, "" + close);
        }
        else if (Character.isDigit(c)) {
            while (pos < sql.length() && Character.isDigit(sql.charAt(pos)))
                pos++;
            // a decimal point and the digits after it belong to the number
            if (pos < sql.length() && sql.charAt(pos) == '.')
                do pos++; while (pos < sql.length() && Character.isDigit(sql.charAt(pos)));
            token.type = 16;
        }
        else if (Character.isLetter(c) || c == '_' || c == '@' || c == '#') {
            while (pos < sql.length() && (Character.isLetterOrDigit(sql.charAt(pos)) || "_@#$".indexOf(sql.charAt(pos)) != -1))
                pos++;
            token.type = 9;
        }
        else {
            token.type = ".=?;".indexOf(c) == -1 ? 0 : new int[] { 5, 7, 8, 15 }[".=?;".indexOf(c)];
        }
        if (token.text == null)
            token.text = sql.substring(start, pos);
        return token;
    }
}
