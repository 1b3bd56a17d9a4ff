-- A few rows for the example web app (README). Hibernate creates the same table on its first use.
CREATE TABLE IF NOT EXISTS example_item (id int NOT NULL AUTO_INCREMENT, creDttm datetime, EFF_DATE date, EXP_DATE date,
	name varchar(255), qty int NOT NULL, PRIMARY KEY (id));
DELETE FROM example_item;
INSERT INTO example_item (name, qty, creDttm, EFF_DATE, EXP_DATE) VALUES
	('apple', 5, '2024-01-01', '2020-01-01', '2030-12-31'),
	('banana', 0, '2024-02-01', '2020-01-01', '2021-12-31'),
	('cherry', 7, '2024-03-01', '2025-01-01', '2030-12-31'),
	('date', 3, '2024-04-01', '2023-01-01', '2023-12-31'),
	('elder', 9, '2024-05-01', '2020-01-01', '2030-12-31');
