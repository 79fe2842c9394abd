CREATE TABLE NAPOVEDA (
  TEMA VARCHAR(30) PRIMARY KEY,
  NAZEV VARCHAR(60) NOT NULL,
  TEXT VARCHAR(1000)
);
INSERT INTO NAPOVEDA VALUES
  ('firmy', 'Firmy', 'Evidence firem: název, IČO, město a datum založení. Nový záznam F12, uložení Ctrl+S.'),
  ('mesta', 'Města', 'Číselník měst s poštovními směrovacími čísly.'),
  ('xifedit', 'Strom XIF', 'Prohlížení definic aplikace ve stromu.');
