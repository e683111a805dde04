-- Vehicle database, version 1.0.0 (VehicleDatabaseManager.EMBEDDED_VERSION), built into
-- <files>/vsearch/vehicle_1.0.0.db.
-- vehicle: a vehicle key (as the VIN database names it), the CodeNo of the diagnostic package
--          that serves it and the category the page lists it under.
-- vehicle_name: its display name per culture ("en-US", or a bare language "en" for all of them).
CREATE TABLE vehicle (
    name TEXT PRIMARY KEY NOT NULL,
    code_no TEXT NOT NULL,
    category TEXT NOT NULL
);
CREATE TABLE vehicle_name (
    name TEXT NOT NULL,
    culture TEXT NOT NULL,
    text TEXT NOT NULL,
    PRIMARY KEY (name, culture)
);

INSERT INTO vehicle VALUES ('MCI', 'PS_MCI', 'America');
INSERT INTO vehicle VALUES ('MCI_COACH', 'PS_MCI_COACH', 'Commercial');
INSERT INTO vehicle VALUES ('FORD', 'PS_FORD', 'America');
INSERT INTO vehicle VALUES ('GM', 'PS_GM', 'America');
INSERT INTO vehicle VALUES ('BENZ', 'PS_BENZ', 'Europe');
INSERT INTO vehicle VALUES ('BMW', 'PS_BMW', 'Europe');
INSERT INTO vehicle VALUES ('VW', 'PS_VW', 'Europe');
INSERT INTO vehicle VALUES ('AUDI', 'PS_AUDI', 'Europe');
INSERT INTO vehicle VALUES ('TOYOTA', 'PS_TOYOTA', 'Asia');
INSERT INTO vehicle VALUES ('HYUNDAI', 'PS_HYUNDAI', 'Asia');

INSERT INTO vehicle_name VALUES ('MCI', 'en', 'MCI');
INSERT INTO vehicle_name VALUES ('MCI_COACH', 'en', 'MCI Coach');
INSERT INTO vehicle_name VALUES ('FORD', 'en', 'Ford');
INSERT INTO vehicle_name VALUES ('FORD', 'zh-CN', '福特');
INSERT INTO vehicle_name VALUES ('GM', 'en', 'GM');
INSERT INTO vehicle_name VALUES ('GM', 'zh-CN', '通用');
INSERT INTO vehicle_name VALUES ('BENZ', 'en', 'Mercedes-Benz');
INSERT INTO vehicle_name VALUES ('BENZ', 'zh-CN', '奔驰');
INSERT INTO vehicle_name VALUES ('BMW', 'en', 'BMW');
INSERT INTO vehicle_name VALUES ('BMW', 'zh-CN', '宝马');
INSERT INTO vehicle_name VALUES ('VW', 'en', 'Volkswagen');
INSERT INTO vehicle_name VALUES ('VW', 'zh-CN', '大众');
INSERT INTO vehicle_name VALUES ('AUDI', 'en', 'Audi');
INSERT INTO vehicle_name VALUES ('AUDI', 'zh-CN', '奥迪');
INSERT INTO vehicle_name VALUES ('TOYOTA', 'en', 'Toyota');
INSERT INTO vehicle_name VALUES ('TOYOTA', 'zh-CN', '丰田');
INSERT INTO vehicle_name VALUES ('HYUNDAI', 'en', 'Hyundai');
INSERT INTO vehicle_name VALUES ('HYUNDAI', 'zh-CN', '现代');
