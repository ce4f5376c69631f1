-- Seed of the ERP LN database stand-in: the item table of company 000.
CREATE TABLE ttcibd001000 (t_item VARCHAR(47) PRIMARY KEY, t_dsca VARCHAR(30));
INSERT INTO ttcibd001000 VALUES ('ITM-100', 'Hydraulic pump'), ('ITM-200', 'Gear box');
