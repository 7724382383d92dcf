-- Stand-in: base de datos H2 de ejemplo que hace de la base de posiciones de la flota (no es la real).
-- Desde target/: java -cp h2.jar org.h2.tools.RunScript -url jdbc:h2:./flota -user sa -script ../stubs/flota.sql
-- Columnas en el orden que leen QUERY y cargarTmpQuery; fechas relativas a ahora.
DROP TABLE IF EXISTS posiciones;
CREATE TABLE posiciones (placa VARCHAR(10), lon DOUBLE, lat DOUBLE, dir INT, vel INT, fecha TIMESTAMP(0), evento VARCHAR(10));
INSERT INTO posiciones VALUES
    ('ABC123', -77.0428, -12.0464, 90, 40, DATEADD(MINUTE, -1, LOCALTIMESTAMP(0)), 'NORMAL'),
    ('ABC123', -77.0410, -12.0450, 95, 35, DATEADD(MINUTE, -2, LOCALTIMESTAMP(0)), 'NORMAL'),
    ('XYZ-789', -71.5375, -16.4090, 180, 0, DATEADD(MINUTE, -3, LOCALTIMESTAMP(0)), 'PANICO'),
    ('DEF456', -77.0300, 12.0500, 45, 60, DATEADD(MINUTE, -4, LOCALTIMESTAMP(0)), 'NORMAL'),
    ('GHI789', -85.0000, -12.0500, 45, 60, DATEADD(MINUTE, -5, LOCALTIMESTAMP(0)), 'NORMAL'),
    ('JKL012', -77.0300, -12.0500, 400, 60, DATEADD(MINUTE, -6, LOCALTIMESTAMP(0)), 'NORMAL'),
    ('MNO345', -77.0300, -12.0500, 10, 20, DATEADD(HOUR, -60, LOCALTIMESTAMP(0)), 'NORMAL');
