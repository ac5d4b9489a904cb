-- Schema of the table the app's SQL names (INSERT INTO scanner(chave, binary) ..., SELECT * FROM scanner):
-- chave is the 44-character key, binary the JPEG. The stand-in database server (stubs/) loads it
-- into each new data dictionary's database.
CREATE TABLE scanner (chave CHAR(44), binary BLOB);
