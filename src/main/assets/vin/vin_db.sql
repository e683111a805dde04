-- VIN database, version 1.1.0 (VINDatabaseManager.EMBEDDED_VERSION), built into <files>/vin/vin_1.1.0.db.
-- wmi: the World Manufacturer Identifier (VIN characters 1-3) gives the maker and its vehicle keys.
-- vds: a VIN of that WMI whose characters 4-8 start with vds_prefix and whose model year
--      (character 10) lies in year_from..year_to (NULL: open) gets the model's vehicle keys instead.
-- vehicles: comma-separated keys of the vehicle database (vehicle.name).
CREATE TABLE wmi (
    code TEXT PRIMARY KEY NOT NULL,
    make TEXT NOT NULL,
    vehicles TEXT NOT NULL
);
CREATE TABLE vds (
    wmi TEXT NOT NULL,
    vds_prefix TEXT NOT NULL,
    year_from INTEGER,
    year_to INTEGER,
    model TEXT NOT NULL,
    vehicles TEXT NOT NULL
);
CREATE INDEX index_vds_wmi ON vds (wmi);

INSERT INTO wmi VALUES ('1M8', 'Motor Coach Industries', 'MCI');
INSERT INTO wmi VALUES ('1FA', 'Ford', 'FORD');
INSERT INTO wmi VALUES ('1FT', 'Ford', 'FORD');
INSERT INTO wmi VALUES ('1G1', 'Chevrolet', 'GM');
INSERT INTO wmi VALUES ('WDB', 'Mercedes-Benz', 'BENZ');
INSERT INTO wmi VALUES ('WDD', 'Mercedes-Benz', 'BENZ');
INSERT INTO wmi VALUES ('WBA', 'BMW', 'BMW');
INSERT INTO wmi VALUES ('WVW', 'Volkswagen', 'VW');
INSERT INTO wmi VALUES ('WAU', 'Audi', 'AUDI');
INSERT INTO wmi VALUES ('LSV', 'SAIC Volkswagen', 'VW');
INSERT INTO wmi VALUES ('JTD', 'Toyota', 'TOYOTA');
INSERT INTO wmi VALUES ('KMH', 'Hyundai', 'HYUNDAI');

INSERT INTO vds VALUES ('1M8', 'GDM', 1980, 2009, 'Coach', 'MCI_COACH,MCI');
