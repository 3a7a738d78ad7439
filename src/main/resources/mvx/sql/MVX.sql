-- The database of the server: its user and its libraries (MariaDB databases, binary collation so
-- that ORDER BY follows the byte order of the keys). Run as root: mariadb -uroot < MVX.sql
CREATE USER IF NOT EXISTS 'mvx'@'localhost' IDENTIFIED BY 'mvx';
CREATE USER IF NOT EXISTS 'mvx'@'127.0.0.1' IDENTIFIED BY 'mvx';
GRANT ALL PRIVILEGES ON *.* TO 'mvx'@'localhost';
GRANT ALL PRIVILEGES ON *.* TO 'mvx'@'127.0.0.1';
CREATE DATABASE IF NOT EXISTS MVXJDTA CHARACTER SET utf8mb4 COLLATE utf8mb4_bin;
